/*
 * Handler for NoteList that reacts to two messages. Message 0 comes from NoteCountTask and from
 * the refresh and sign-out dialog buttons. It starts a sync when a network is active and sync is
 * enabled, then reopens the note list and finishes NoteList. Message 1, which NoteCountTask sends
 * for a positive count, shows dialog 0.
 */
package com.cynotra.notepad.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.lorrebex.sync.SyncService;

final class NoteListHandler extends Handler {
    final NoteList noteList;

    NoteListHandler(NoteList noteList) {
        this.noteList = noteList;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
        case 0: {
            ConnectivityManager cmgr = (ConnectivityManager)noteList.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when no network is active. Only the sync start is
            // skipped then, and the note list is still reopened below.
            if (cmgr != null && cmgr.getActiveNetworkInfo() != null) {
                boolean sync_enabled = PreferenceManager
                    .getDefaultSharedPreferences(noteList.getApplicationContext()).
                    getBoolean("sync_enable_preference", true);
                if (sync_enabled) {
                    Intent sync_intent = new Intent(noteList.getApplicationContext(), SyncService.class);
                    sync_intent.setAction("com.cynotra.intent.action.SYNC");
                    noteList.startService(sync_intent);
                }
            }
            Intent intent = new Intent("com.cynotra.intent.action.NOTE_LIST");
            // The flags of the intent that started NoteList are kept, and NEW_TASK plus CLEAR_TOP
            // are added. An existing note-list instance is therefore brought forward, with the
            // activities above it closed.
            intent.setFlags(noteList.getIntent().getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            noteList.startActivity(intent);
            noteList.analyticsTracker.trackEvent("NoteList", "SignedIn", "", 0);
            noteList.finish();
            break;
        }

        case 1: {
            noteList.showDialog(0);
            break;
        }

		default: {
			super.handleMessage(msg);
		}
        }
    }
}
