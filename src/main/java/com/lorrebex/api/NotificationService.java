/*
 * Fetches notifications on the IntentService worker thread: attaches the stored auth token only
 * when signed in, passes sign-in state and account level to checkNotifications, and logs rather
 * than rethrows failures.
 */
package com.lorrebex.api;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.cynotra.notepad.R;
import com.lorrebex.account.CatchAccountPrefs;
import com.lorrebex.auth.ApiClient;

public class NotificationService extends IntentService {			
	public NotificationService() {
		super("NotificationService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		CatchAccountPrefs prefs = CatchAccountPrefs.getInstance(this);
		ApiClient api = new ApiClient(this);
		
		if(prefs.isSignedIn()) {
			api.setAuthToken(prefs.authToken);
		}
		
		try {
			boolean signedIn = prefs.isSignedIn();
			int level = prefs.accountLevel;
			api.checkNotifications(signedIn, level);
		} catch (Exception e) {
			Log.e(getString(R.string.app_name), "caught an exception loading notifications", e);
		}
		
		// Reached even after a failed check, since exceptions are caught above.
		api.close();
		stopSelf();
	}		
}
