/*
 * Dialog button listener that sends message 0 to NoteList's handler, which starts a sync when
 * possible and reopens the note list.
 */
package com.cynotra.notepad.activity;

import android.content.DialogInterface;

final class NoteListRefreshClickListener implements DialogInterface.OnClickListener {
    final NoteList noteList;

    NoteListRefreshClickListener(NoteList noteList) {
        this.noteList = noteList;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        noteList.handler.sendEmptyMessage(0);
    }
}
