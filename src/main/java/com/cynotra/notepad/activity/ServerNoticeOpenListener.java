/*
 * Pairs with ServerNoticeDismissListener: that one records state 2 for a notice closed without
 * opening it, and this one records state 3 after starting a view of notice.uri.
 */
package com.cynotra.notepad.activity;

import android.content.DialogInterface;
import android.content.Intent;

import com.lorrebex.api.CatchNotification;

/**
 * The server notice's button: opens its link and marks the notice clicked.
 */
final class ServerNoticeOpenListener implements DialogInterface.OnClickListener {
    final NoteListActivity noteListActivity;
    final CatchNotification notice;

    ServerNoticeOpenListener(NoteListActivity noteListActivity, CatchNotification notice) {
        this.noteListActivity = noteListActivity;
        this.notice = notice;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // If no activity handles the link, startActivity throws and state 3 is never recorded.
        noteListActivity.startActivity(new Intent(Intent.ACTION_VIEW, notice.uri));
        CatchNotification.setNotificationState(noteListActivity, notice, 3, null, noteListActivity.tracker);
    }
}
