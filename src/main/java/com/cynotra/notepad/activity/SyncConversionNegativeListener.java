/*
 * Negative-button listener for the SyncConversion dialog. It dismisses the dialog and logs a
 * refusal event, kept apart from the cancellation event sent by the cancel listener.
 */
package com.cynotra.notepad.activity;

import android.content.DialogInterface;

final class SyncConversionNegativeListener implements DialogInterface.OnClickListener {
    final NoteListActivity noteListActivity;

    SyncConversionNegativeListener(NoteListActivity noteListActivity) {
        this.noteListActivity = noteListActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        noteListActivity.tracker.trackEvent("NoteListActivity", "SyncConversionDialogNegative", "", 0);
    }
}
