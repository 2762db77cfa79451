/*
 * Cancel listener for the InstallCatch dialog. When the dialog is cancelled without a button
 * press, it dismisses the dialog and logs a cancellation event through the activity's tracker.
 */
package com.cynotra.notepad.activity;

import android.content.DialogInterface;

final class InstallCatchCancelListener implements DialogInterface.OnCancelListener {
    final NoteListActivity noteListActivity;

    InstallCatchCancelListener(NoteListActivity noteListActivity) {
        this.noteListActivity = noteListActivity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        dialog.dismiss();
        noteListActivity.tracker.trackEvent("NoteListActivity", "InstallCatchDialogCanceled", "", 0);
    }
}
