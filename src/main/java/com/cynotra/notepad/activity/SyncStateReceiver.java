/*
 * Broadcast receiver for sync state changes. Each broadcast refreshes the sync button animation,
 * and when the state extra is present and false with a mode of com.cynotra.intent.action.SYNC it
 * sends message 3 to the activity's handler.
 */
package com.cynotra.notepad.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class SyncStateReceiver
		extends BroadcastReceiver {
	private final NoteListActivity	activity;

	private SyncStateReceiver(final NoteListActivity activity) {
		this.activity = activity;
	}

	SyncStateReceiver(final NoteListActivity activity, byte ignored) {
		this(activity);
	}

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		this.activity.updateSyncAnimation();
		if (intent.getExtras() != null) {
			if (intent.getExtras().containsKey("com.cynotra.intent.extra.SYNC_STATE")) {
				// The containsKey check above means an absent state extra never reaches this test,
				// so the false default cannot trigger message 3.
				if (intent.getBooleanExtra("com.cynotra.intent.extra.SYNC_STATE", false) == false) {
					if ("com.cynotra.intent.action.SYNC".equals(intent.getStringExtra("com.cynotra.intent.extra.SYNC_MODE")) == true) {
						this.activity.handler.sendEmptyMessage(3);
					}
				}
			}
		}
	}
}
