/*
 * Dialog button listener that runs NoteEdit.closeNote on the editor first and then finishes the
 * activity.
 */
package com.cynotra.notepad.activity;

import android.content.DialogInterface;

final class NoteEditFinishClickListener implements DialogInterface.OnClickListener {
    final NoteEdit noteEdit;

    NoteEditFinishClickListener(NoteEdit noteEdit) {
        this.noteEdit = noteEdit;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        NoteEdit.closeNote(noteEdit);
        noteEdit.finish();
    }
}
