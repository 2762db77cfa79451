/*
 * Dialog button listener whose click does nothing, so pressing the button only closes the dialog
 * through the dialog's own button handling.
 */
package com.cynotra.notepad.activity;

import android.content.DialogInterface;

final class NoteEditNoopClickListener implements DialogInterface.OnClickListener {
    final NoteEdit noteEdit;

    NoteEditNoopClickListener(NoteEdit noteEdit) {
        this.noteEdit = noteEdit;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Don't do anything at all
    }
}
