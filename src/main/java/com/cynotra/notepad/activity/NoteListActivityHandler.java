/*
 * Main-thread handler through which work for NoteListActivity arrives as numbered messages.
 * Message 0 refreshes all displays and 1 moves the rebuild dialog's progress to the bundled
 * "total". Message 2 closes dialog 0, reloads labels and the list, and records the rebuild in
 * default preferences. Message 3 requeries the notes cursor, 4 updates the sync animation, and 5
 * shows dialog 4 and turns the shutdown-notice preference off. Any other code goes to Handler's
 * default handling.
 */
package com.cynotra.notepad.activity;

import android.database.StaleDataException;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

final class NoteListActivityHandler extends Handler {
    final NoteListActivity noteListActivity;

    NoteListActivityHandler(NoteListActivity noteListActivity) {
        this.noteListActivity = noteListActivity;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
        case 0:
            NoteListActivity.updateAllDisplays(noteListActivity);
            break;

        case 1:
            // The rebuild dialog may not exist at this point, and in that case the progress update
            // is dropped.
            if (noteListActivity.rebuildDialog != null) {
                // getData returns an empty bundle when none was attached, so a missing "total"
                // reads as 0.
                int total = msg.getData().getInt("total");
                noteListActivity.rebuildDialog.setProgress(total);
            }
            break;

        case 2: {
            try {
                // dismissDialog throws IllegalArgumentException when dialog 0 was never shown
                // through showDialog. Swallowing it lets the labels, list and flag still be
                // updated.
                noteListActivity.dismissDialog(0);
            } catch (IllegalArgumentException _ex) {}
            NoteListActivity.reloadLabels(noteListActivity);
            NoteListActivity.refreshList(noteListActivity);
            android.content.SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(noteListActivity.getApplicationContext())
                    .edit()
                    .putBoolean("preferences_labels_rebuilt", true);
            editor.commit();
            break;
        }

        case 3:
            {
                try {
                    // A closed cursor cannot be requeried, and a StaleDataException raised during
                    // the requery is ignored, so the refresh is skipped in both cases.
                    if (noteListActivity.notesCursor != null && !noteListActivity.notesCursor.isClosed()) {
                        noteListActivity.notesCursor.requery();
                    }
                    break;
                } catch (StaleDataException _ex) {
                    break;
                }
            }

        case 4:
            noteListActivity.updateSyncAnimation();
            break;

        case 5: {
            noteListActivity.showDialog(4);
            // Writing false after the dialog is shown records in preferences that the notice has
            // been displayed.
            android.content.SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(noteListActivity.getApplicationContext()).edit()
                    .putBoolean("preferences_show_shutdown_notice", false);
            editor.commit();
            break;
        }
        default: {
            super.handleMessage(msg);
        }
        }
    }
}
