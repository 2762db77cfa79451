/*
 * Dialog button listener that signs out by clearing the stored account, then sends message 0 to
 * NoteList's handler. The clear comes first, so the reopened note list already sees the account
 * cleared.
 */
package com.cynotra.notepad.activity;

import android.content.DialogInterface;

import com.lorrebex.account.Account;

final class NoteListSignOutClickListener implements DialogInterface.OnClickListener {
    final NoteList noteList;

    NoteListSignOutClickListener(NoteList noteList) {
        this.noteList = noteList;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Account.create(noteList).clear();
        noteList.handler.sendEmptyMessage(0);
    }
}
