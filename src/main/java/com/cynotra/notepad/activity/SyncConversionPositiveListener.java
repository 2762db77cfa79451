/*
 * Positive-button listener for the SyncConversion dialog. It starts the sign-in disambiguation
 * action by intent, then dismisses the dialog and logs the choice through NoteListActivity's
 * tracker.
 */
package com.cynotra.notepad.activity;

import android.content.DialogInterface;
import android.content.Intent;

final class SyncConversionPositiveListener implements DialogInterface.OnClickListener {
    final NoteListActivity noteListActivity;

    SyncConversionPositiveListener(NoteListActivity noteListActivity) {
        this.noteListActivity = noteListActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        // The action string is resolved by whichever activity declares it, and the sign-in screen
        // is started before this dialog closes.
        noteListActivity.startActivity(new Intent("com.cynotra.intent.SignIn.action.DISAMBIGUATION"));
        dialog.dismiss();
        noteListActivity.tracker.trackEvent("NoteListActivity", "SyncConversionDialogPositive", "", 0);
    }
}
