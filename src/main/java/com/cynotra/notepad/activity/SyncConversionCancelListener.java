/*
 * Cancel listener for the SyncConversion dialog. When the dialog is cancelled without a button
 * press, it dismisses the dialog and logs a cancellation event through NoteListActivity's tracker.
 */
package com.cynotra.notepad.activity;

import android.content.DialogInterface;

final class SyncConversionCancelListener implements DialogInterface.OnCancelListener {
    final NoteListActivity noteListActivity;

    SyncConversionCancelListener(NoteListActivity noteListActivity) {
        this.noteListActivity = noteListActivity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        dialog.dismiss();
        noteListActivity.tracker.trackEvent("NoteListActivity", "SyncConversionDialogCanceled", "", 0);
    }
}
