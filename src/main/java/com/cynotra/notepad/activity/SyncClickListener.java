/*
 * Handles taps on the sync button by checking, in order, account login, the sync-in-progress flag,
 * network and the sync setting. It starts a sync only when logged in, not already syncing, with an
 * active network and sync enabled. Otherwise it tracks the sign-in case or shows a short toast
 * saying why no sync started.
 */
package com.cynotra.notepad.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.cynotra.notepad.R;
import com.lorrebex.account.Account;

final class SyncClickListener
		implements View.OnClickListener {
	private final NoteListActivity	activity;

	SyncClickListener(final NoteListActivity activity) {
		this.activity = activity;
	}

	@Override
    public final void onClick(final View v) {
		final SharedPreferences preferences
			= PreferenceManager.getDefaultSharedPreferences(this.activity);
		final ConnectivityManager connectivityManager
				= (ConnectivityManager)this.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		final boolean accountExists
				= Account.create(this.activity).isLoggedIn();
		final boolean syncing
				= preferences.getBoolean("sync_service_syncing", false);
		// Any active network info counts as available; its connection state is not checked.
		final boolean networkAvailable
				= ((connectivityManager != null) && (connectivityManager.getActiveNetworkInfo() != null)) ? true : false;
		// Sync counts as enabled when the setting has never been saved.
		final boolean syncEnabled
				= preferences.getBoolean("sync_enable_preference", true);

		if (!accountExists) {
			this.activity.tracker.trackEvent("NoteListActivity", "ClickedSyncNeedSignIn", "", 0);
		}
		else if ((syncing == false) && (networkAvailable == true) && (syncEnabled == true)) {
			this.activity.startSync();
			this.activity.tracker.trackEvent("NoteListActivity", "ClickedSync", "", 0);
		}
		else if (syncEnabled == false) {
			Toast.makeText(this.activity,
				R.string.title_sync_enable_sync_preference_summary_off, Toast.LENGTH_SHORT).show();
		}
		else if (networkAvailable == false) {
			Toast.makeText(this.activity,
				R.string.sync_no_network, Toast.LENGTH_SHORT).show();
		}
	}
}
