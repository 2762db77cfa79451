/*
 * Dialog button listener that dismisses its dialog for whichever button it is attached to and does
 * nothing else.
 */
package com.cynotra.notepad.activity;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    final NoteListActivity noteListActivity;

    DismissClickListener(NoteListActivity noteListActivity) {
        this.noteListActivity = noteListActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
