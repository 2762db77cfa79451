/*
 * Routes each launch of the app instead of showing notes itself. onCreate touches the notes
 * provider, migrates account preferences, hands off to Migrator when a migration flag is set, and
 * schedules an account reminder for upgrading users. It then takes a token from a custom-scheme
 * link, or forwards the launch to the passcode, note-view or note-list activity and finishes,
 * staying open only when a handler message is sent. The static syncOnSignIn loads account data
 * after sign-in and either relaunches this activity to warn about notes from another account,
 * passing the count through the static mismatchCount read by both dialog callbacks, or starts
 * SyncService.
 */
package com.cynotra.notepad.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.cynotra.notepad.Notes;
import com.cynotra.notepad.R;
import com.lorrebex.account.Account;
import com.lorrebex.account.AccountLoadTask;
import com.lorrebex.sync.SyncService;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.concurrent.TimeUnit;

public class NoteList extends Activity {
    Handler handler = new NoteListHandler(this);

    /**
     * Static so that syncOnSignIn, which has no NoteList instance, can hand the note count to the
     * dialog built by a later NoteList instance.
     */
    static int mismatchCount = 0;

    GoogleAnalyticsTracker analyticsTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_name_titlebar);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Account user = Account.create(this);

        analyticsTracker = GoogleAnalyticsTracker.getInstance();
        analyticsTracker.start(getString(R.string.google_analytics_code), 30, this);

        // open the notes database before doing anything else
        String[] PROJECTION = new String[] {"_id",};
        // Only the query's side effect is wanted, so the cursor is closed at once without reading
        // rows.
        Cursor c = getContentResolver().query(Notes.CONTENT_URI, PROJECTION, null, null, null);
        if (c != null && !c.isClosed())
            c.close();

        if (!prefs.getBoolean("ACCOUNT_PREFS_MIGRATED", false)) {
            user.migrateLegacyPreferences();
        }

        // migration
        if (prefs.getBoolean("key_v7_migration_needed", false) || prefs.getBoolean("key_v8_migration_needed", false) || prefs.getBoolean("key_v9_migration_needed", false)) {
            Intent i = new Intent(this, Migrator.class);
            startActivity(i);
            finish();
            return;
        }

        // schedule the account reminder for upgrading users who are not logged in
        if (!user.isLoggedIn()) {
            try {
                int lastHelpVersion = prefs.getInt("preferences_help_version_shown", 0);
                int appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                // The current version is stored before the comparison below, so an upgrade is
                // detected only on the first launch after it; for example stored 7 and installed 8
                // schedules the reminder, and the next launch sees 8 and 8.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("preferences_help_version_shown", appVersion);
                editor.commit();
                // lastHelpVersion is 0 if user hasn't run the app before
                // schedule the reminder only to the existing users.
                if (lastHelpVersion != 0 && appVersion > lastHelpVersion) {
                    // schedule a reminder only once during upgrade
                    if (prefs.getLong("preferences_account_reminder_timestamp", 0) == 0) {
                        // 7 * 24 * 3600 * 1000 = 7 days in milliseconds
                        editor.putLong("preferences_account_reminder_timestamp", System.currentTimeMillis() + 7 * 24 * 3600 * 1000);
                        editor.commit();
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // won't happen
            }
        }

        // deal with the intent
		String action = getIntent().getAction();
		Uri data = getIntent().getData();

		// check for snaptic auth token
		if (Intent.ACTION_VIEW.equals(action) && (data != null) && "aknotepad".equals(data.getScheme())) {
		    try {
	            // For a fragment "access_token=abc&x=1", splitting on "access_token=" gives "" and
	            // "abc&x=1", so everything after the key is kept. A null fragment or a missing key
	            // throws, and the catch below skips the rest of this block.
	            user.authToken = data.getFragment().split("#")[0].split("access_token=")[1];
	            user.loginType = "snaptic";

	            user.save();

                ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	            // Without an active network the check for leftover notes is skipped and the
	            // handler message below is sent.
	            if (null != connMgr && null != connMgr.getActiveNetworkInfo()) {
	                long notLoggedUserId = -1;
	                long notLoggedSnapticId = -1;
	    	        notLoggedUserId = prefs.getLong("preferences_last_user_id", -1);
	    	        notLoggedSnapticId = prefs.getLong("preferences_last_snaptic_account_id", -1);

	    	        // A stored id other than -1 means notes were saved under an earlier login. In
	    	        // that case NoteCountTask runs and onCreate returns without sending the
	    	        // handler message or finishing.
	    	        if(notLoggedUserId != -1 || notLoggedSnapticId != -1) {
	    	        	// there are non logged in notes. check to sync with server for user info
	    	        	new NoteCountTask(this, this, prefs, user).execute((Void)null, (Void)null, (Void)null);
	    	        	return;
	    	        }
	            }
		    } catch (Exception e) {
		        e.printStackTrace();
		        // fall through to the handler message
		    }

            // Reached when there is no network, no leftover id, or an exception above.
            handler.sendEmptyMessage(0);
		} else {
			// normal code path
			Intent intent = new Intent();
			// With a passcode set, the launch goes to the passcode screen carrying any viewed URI,
			// and the view, search and dialog handling below is skipped.
			if (prefs.getBoolean("passcode_preference", false)) {
				intent.setAction("com.cynotra.intent.action.ENTER_PASSCODE");

				if (Intent.ACTION_VIEW.equals(action) && (data != null)) {
					intent.putExtra("com.cynotra.intent.EXTRA_NOTE_URI", data);
				}
			} else {
				int flags = intent.getFlags();

				// Only URIs under the notes content URI open a single note; any other launch,
				// including a search, opens the list.
				if (Intent.ACTION_VIEW.equals(action) && (data != null) && data.toString().startsWith(Notes.CONTENT_URI.toString())) {
					intent.setAction("com.cynotra.intent.action.VIEW_NOTE");
					intent.setData(data);
					flags |= Intent.FLAG_ACTIVITY_CLEAR_TOP;
				} else {
					intent.setAction("com.cynotra.intent.action.NOTE_LIST");
					// a query from the system search goes on to the list's filter
					intent.putExtra(SearchManager.QUERY, getIntent().getStringExtra(SearchManager.QUERY));
				}

				flags |= Intent.FLAG_ACTIVITY_NEW_TASK;
				intent.setFlags(flags);

				// if it has a non-negative dialog extra, show the dialog and skip starting the activity
			    if (getIntent().hasExtra("com.cynotra.intent.NoteList.extra.SHOW_DIALOG")) {
			        int dialogId = getIntent().getIntExtra("com.cynotra.intent.NoteList.extra.SHOW_DIALOG", -1);
			        // A non-negative id is sent to the handler, and onCreate returns without
			        // starting an activity or finishing, so this activity stays open. A negative
			        // id only removes the extra so later reads of this intent no longer see it.
			        if (dialogId >= 0) {
			            handler.sendEmptyMessage(dialogId);
			            return;
			        }
			        getIntent().removeExtra("com.cynotra.intent.NoteList.extra.SHOW_DIALOG");
			    }
			}

			startActivity(intent);

			// log app version and registration state
	        try {
	            PackageInfo manifest = getPackageManager().getPackageInfo(getPackageName(), 0);
	            analyticsTracker.trackEvent("NoteList", "AppVersion", manifest.versionName, 0);
	        } catch (PackageManager.NameNotFoundException e) {
	            e.printStackTrace();
	        }
	        analyticsTracker.trackEvent("NoteList", "RegisteredUserState", user.isLoggedIn() ? "Registered" : "NotRegistered", 0);

			// Finishing after the forward keeps this routing activity out of the back stack.
			finish();
		}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The tracker is stopped only if onCreate got as far as creating it.
        if (null != analyticsTracker)
            analyticsTracker.stop();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case 0 :
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // The second stored name is used only when the first is empty; if both are empty
                // the message gets an empty name.
                String accountName = prefs.getString("preferences_last_user_name", "");
                if (0 == accountName.length())
                    accountName = prefs.getString("preferences_last_snaptic_account_name", "");

                try {
                    // A count of exactly 1 uses the singular string; any other count, for example
                    // 3, is formatted into the plural string together with the account name.
                    String message = (mismatchCount == 1) ?
                            getString(R.string.sync_account_mismatch_message_one, accountName) :
                                getString(R.string.sync_account_mismatch_message_more, mismatchCount, accountName);
                    ((AlertDialog)dialog).setMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            default :
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Ids other than 0 leave the dialog null.
        Dialog dialog = null;
        switch (id) {
            case 0 :
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                String accountName = prefs.getString("preferences_last_user_name", "");
                if (0 == accountName.length())
                    accountName = prefs.getString("preferences_last_snaptic_account_name", "");
                dialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.sync_account_mismatch_title)
                .setMessage((mismatchCount == 1) ?
                        getString(R.string.sync_account_mismatch_message_one, accountName) :
                            getString(R.string.sync_account_mismatch_message_more, mismatchCount, accountName) )
                .setPositiveButton(R.string.sync_account_mismatch_positive, new NoteListRefreshClickListener(this))
                .setNegativeButton(R.string.sync_account_mismatch_negative, new NoteListSignOutClickListener(this))
                .create();
            default :
        }
        return dialog;
    }

    /**
     * Returns true only when it relaunches NoteList to show the mismatch warning. It returns false
     * when either argument is null, when the user is logged out or offline, when the account load
     * fails, and also after starting a sync.
     */
    public static boolean syncOnSignIn(Activity from, Uri caller, GoogleAnalyticsTracker tracker, String category) {
        if ((null == from) || (null == caller))
            return false;
        Context appContext = from.getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        ConnectivityManager connMgr = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Account.create(appContext).isLoggedIn() && (null != connMgr) && (null != connMgr.getActiveNetworkInfo())) {
            // run account fetch task
            AccountLoadTask loadTask = new AccountLoadTask(appContext);
            loadTask.execute();

            // get result - wait up to 60 seconds
            boolean showDialog = false;
            int loadStatus = 0;
            try {
                // Blocks the calling thread for up to 60 seconds. A timeout, a failure or a null
                // result throws inside the try, which leaves loadStatus at 0, so nothing below
                // runs.
                loadStatus = (Integer) loadTask.get(60, TimeUnit.SECONDS);
            } catch (Exception e) {
            }

            if (loadStatus == 1) {
                Account user = Account.create(appContext);
                showDialog = false;
                int notesCount = 0;
                Cursor c = null;
                long notLoggedUserId = prefs.getLong("preferences_last_user_id", -1);
                long notLoggedSnapticId = prefs.getLong("preferences_last_snaptic_account_id", -1);

                if ((notLoggedUserId != -1) || (notLoggedSnapticId != -1)) {
                    // there are non logged in notes.
                    // check if it belongs to the same account
                    long notLoggedId = (notLoggedUserId == -1) ? notLoggedSnapticId : notLoggedUserId;
                    if (notLoggedId != user.userId) {
                        // query to see if any non logged-in notes exists
                        c = from.managedQuery(Notes.CONTENT_URI, new String[] {"_id"}, "nodeid > 0", null, null);
                        showDialog = true;
                    }
                }

                if (showDialog && (null != c) && !c.isClosed()) {
                    notesCount = c.getCount();
                    if (notesCount > 0) {
                        // The count is kept in the static field so the dialog in the relaunched
                        // NoteList can format it.
                        mismatchCount = notesCount;
                        Intent intent = new Intent(appContext, NoteList.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("com.cynotra.intent.NoteList.extra.SHOW_DIALOG", 1);
                        from.startActivity(intent);
                        return true;
                    }
                }

                // start syncing notes
                SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
                ConnectivityManager mConnMgr = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

                Intent intent = new Intent(appContext, SyncService.class);

                intent.setAction("com.cynotra.intent.action.SYNC");
                intent.putExtra("com.cynotra.intent.extra.SYNC_ON_SIGNIN", true);
                // With sync turned off, or a policy other than "any" while not on Wi-Fi or with no
                // network, the service is asked to sync user info only.
                if (mPrefs.getBoolean("sync_enable_preference", true)) {
                    if (!"any".equals(mPrefs.getString("noteprefs_sync_policy", "any"))) {
                        if (mConnMgr.getActiveNetworkInfo() == null || mConnMgr.getActiveNetworkInfo().getType() != ConnectivityManager.TYPE_WIFI) {
                            intent.putExtra("com.cynotra.intent.extra.SYNC_USER_INFO_ONLY", true);
                        }
                    }
                } else {
                    intent.putExtra("com.cynotra.intent.extra.SYNC_USER_INFO_ONLY", true);
                }

                appContext.startService(intent);

                // reset the schedule for account - set to invalid timestamp
                mPrefs.edit().putLong("preferences_account_reminder_timestamp", -1).commit();
                //sync started. log analytics data
                if (null != tracker && null != category) {
                    // The scheme of the caller URI is logged as the event label.
                    tracker.trackEvent(category, "SignedIn", caller.getScheme(), 0);
                }
            }
        }
        return false;
    }
}
