package com.cynotra.notepad.activity;

import android.content.DialogInterface;

import com.lorrebex.api.CatchNotification;

/**
 * The server notice closed without opening its link, by the button or by back: marks it
 * dismissed, so it does not show again.
 */
final class ServerNoticeDismissListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    final NoteListActivity noteListActivity;
    final CatchNotification notice;

    ServerNoticeDismissListener(NoteListActivity noteListActivity, CatchNotification notice) {
        this.noteListActivity = noteListActivity;
        this.notice = notice;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        onCancel(dialog);
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        CatchNotification.setNotificationState(noteListActivity, notice, 2, null, noteListActivity.tracker);
    }
}
