/*
 * Negative-button listener for the InstallCatch dialog. It dismisses the dialog and logs an event
 * through NoteListActivity's tracker, so refusals can be told apart from cancellations.
 */
package com.cynotra.notepad.activity;

import android.content.DialogInterface;

final class InstallCatchNegativeListener implements DialogInterface.OnClickListener {
    final NoteListActivity noteListActivity;

    InstallCatchNegativeListener(NoteListActivity noteListActivity) {
        this.noteListActivity = noteListActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        noteListActivity.tracker.trackEvent("NoteListActivity", "InstallCatchDialogNegative", "", 0);
    }
}
