/*
 * Settings screen built from the preferences XML resource that adjusts itself to the stored
 * account and a few flags. onCreate loads the screen, keeps references to the entries it edits
 * later and registers the activity for changes to the default shared preferences. onResume then
 * rebuilds the sync section and the passcode checkbox from the account's login type and the stored
 * passcode, so the screen is brought up to date each time it comes back to the front. Clicks on
 * keyed entries start other activities or show the changelog dialog. A change to the sync interval
 * sends a reschedule broadcast to SyncHandler.
 */
package com.cynotra.notepad.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.cynotra.notepad.R;
import com.cynotra.notepad.receiver.SyncHandler;
import com.cynotra.util.Feedback;
import com.lorrebex.account.Account;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * The preference activity.
 */
public class NotePreference extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
    /**
     * The sync category, the sync toggle and the account entry are edited in onResume: the toggle
     * is removed from or added back to the category, and the account entry's title and summary
     * switch between signed-in text and a sign-in prompt.
     */
    private PreferenceCategory syncCategory;
	private CheckBoxPreference syncEnablePreference;
	private CheckBoxPreference passcodePreference;
	private PreferenceScreen accountPreference;
	private SharedPreferences preferences;
	
    /** Google Analytics Tracker */
    GoogleAnalyticsTracker tracker;

    /**
     * Gets the server url for the account.  If the server option is not
     * shown or no server is explicitly set, returns "https://notes.example".
     * 
     * @param context
     * @return the server url, with an https protocol
     */
    public static String getServerUrl(Context context) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean showServerOption = prefs.getBoolean("preferences_show_server_option", false);
            if (showServerOption) {
                String value = prefs.getString("noteprefs_server", "api.notes.example");
                if (value.equals("api.notes.example")) {
                    value = "notes.example";
                }
                value = "https://" + value;
                return value;
            }
        }
        return "https://notes.example";
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Enable spinner for sync
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		// The progress window feature requested above must come before any content is added to the
		// window, which is why it precedes super.onCreate and addPreferencesFromResource.
		super.onCreate(savedInstanceState);
		
		// The tracker started here is stopped in onDestroy, and the 30 passed to start is the
		// library's dispatch period in seconds.
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start(getString(R.string.google_analytics_code), 30, this);
		tracker.trackPageView("/NotePreference");
		
		addPreferencesFromResource(R.xml.preferences);

		// Find the preferences we are going to modify later 
	    passcodePreference = (CheckBoxPreference) getPreferenceScreen().findPreference("passcode_preference");
	    // These casts assume the XML declares each key with this preference type; a key the XML
	    // lacks leaves its field null.
	    syncCategory = (PreferenceCategory) getPreferenceScreen().findPreference("sync_preferences");
	    syncEnablePreference = (CheckBoxPreference) getPreferenceScreen().findPreference("sync_enable_preference");
	    accountPreference = (PreferenceScreen) getPreferenceScreen().findPreference("sync_account_preference");
		
	    preferences = PreferenceManager.getDefaultSharedPreferences(this);
	    // The registration is undone in onDestroy, not onPause, so changes made while this screen
	    // is in the background still reach onSharedPreferenceChanged.
	    preferences.registerOnSharedPreferenceChangeListener(this);

	    // The server setting shows only while the server option is set
	    if (!preferences.getBoolean("preferences_show_server_option", false)) {
	        // The server entry is removed from the category rather than hidden, so it stays absent
	        // for the life of this activity; getServerUrl likewise ignores the stored server while
	        // the flag is off.
	        syncCategory.removePreference(findPreference("noteprefs_server"));
	    }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The passcode checkbox is checked only when a passcode is stored
        preferences.edit().putBoolean("passcode_preference", preferences.contains("prefs_passcode")).commit();
        
        // The login type decides the sync section: for the two types tested below the toggle is
        // put back and the account entry names the signed-in user, for any other type the toggle
        // is removed and the entry becomes a sign-in prompt. A null login type makes equals throw
        // inside the try, and the catch then leaves the section as it was.
        Account account = Account.create(this);
        String loginType = account.loginType;
        
        // Handle visibility of toggle sync preference
	    try {
	        if (loginType.equals("google") || loginType.equals("snaptic")) {
	            syncCategory.addPreference(syncEnablePreference);
	            
	            syncEnablePreference.setSummaryOn(R.string.title_sync_enable_sync_preference_summary_on);
	            syncEnablePreference.setSummaryOff(R.string.title_sync_enable_sync_preference_summary_off);
	            
	            accountPreference.setTitle(getString(R.string.title_account_sync_preference));
	            accountPreference.setSummary(getString(R.string.summary_account_sync_preference, account.username));
	        } else {
	            syncCategory.removePreference(syncEnablePreference);
	            
	            accountPreference.setTitle(getString(R.string.title_signin_sync_preference));
	            accountPreference.setSummary(getString(R.string.summary_signin_sync_preference));
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
		
		// Handle the checked state of the passcode enable preference
		boolean passcode = preferences.getBoolean("passcode_preference", false);
        // The flag was just rewritten from whether a passcode is stored, so after returning from
        // setting a passcode the box shows checked, and after clearing one it shows unchecked.
        passcodePreference.setChecked(passcode);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		preferences.unregisterOnSharedPreferenceChangeListener(this);
		
		if (tracker != null) {
			tracker.stop();
		}
	}
	
	/**
	 * A new sync interval is scheduled at once, the way a reboot schedules it.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the sync interval key triggers anything, and the intent names SyncHandler
		// explicitly as its receiver.
		if ("noteprefs_sync_interval".equals(key)) {
			sendBroadcast(new Intent("com.cynotra.intent.action.SET_SYNC_SCHEDULE", null, this, SyncHandler.class));
		}
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// Entries without a key go to the default handling; each key handled below returns true to
		// mark the click as consumed.
		String key = preference.getKey();
		
		if (key == null) {
			return super.onPreferenceTreeClick(preferenceScreen, preference);
		}
		
        String loginType = Account.create(this).loginType;

		if (key.equals("sync_account_preference")) {
		    // Comparing from the constant side sends a null login type to the sign-in activity
		    // instead of throwing.
		    if ("google".equals(loginType) || "snaptic".equals(loginType)) {
                startActivity(new Intent("com.cynotra.intent.action.PREFERENCES_ACCOUNT"));
            } else {
                startActivity(new Intent(SignIn.ACTION_SIGN_IN));
            }

			return true;
		} else if (key.equals("about_preference")) {
		    // Request code 0 is what onActivityResult uses to forward the about screen's result.
		    startActivityForResult(new Intent("com.android.intent.action.ABOUT"), 0);

			return true;
		} else if (key.equals("faq_preference")) {
			startActivity(new Intent(Intent.ACTION_VIEW , Uri.parse("https://notes.example/faq")));
			
			return true;
		} else if (key.equals("passcode_preference")) {
		    // The checkbox has already toggled before this callback, so isChecked is its new
		    // state. Turning it on stores false at once, so it stays off unless the passcode
		    // screen saves a passcode, which onResume then shows as checked. Turning it off
		    // deletes the stored passcode, which onResume reads as no passcode.
		    if (passcodePreference.isChecked()) {
		        // Leave it unchecked until the user has set the passcode
		        preferences.edit().putBoolean("passcode_preference", false).commit();

		        Intent intent = new Intent("com.cynotra.intent.action.SET_PASSCODE");
	            startActivity(intent);
		    } else {
		        // Remove the stored passcode value from the preferences
		        preferences.edit().remove("prefs_passcode").commit();
		    }
			
			return true;
		} else if (key.equals("set_passcode_preference")) {
		    Intent intent = new Intent("com.cynotra.intent.action.SET_PASSCODE");
		    startActivity(intent);
		    
		    return true;
		} else if ("send_feedback".equals(key)) {
		    Intent intent = new Feedback(getApplicationContext()).getIntent(null);
		    startActivity(intent);
		    
		    return true;
		} else if ("changelog_preference".equals(key)) {
		    // Id 0 is built by onCreateDialog below; showDialog caches the dialog, so the
		    // changelog layout is inflated only on the first show.
		    showDialog(0);

		    return true;
        } else {
			return super.onPreferenceTreeClick(preferenceScreen, preference);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 0: // about
			// A result code of 1 from the about screen becomes this screen's own result and closes
			// it, passing the same signal on to whatever opened the preferences.
			if (resultCode == 1) {
				setResult(1);
				finish();
			}
			
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    switch (id) {
        case 0:
            LayoutInflater factory = LayoutInflater.from(this);
            View changelogView = factory.inflate(R.layout.changelog, null);
            
            return new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.changelog_dialog_title)
                .setView(changelogView)
                .setPositiveButton(android.R.string.ok, new PreferenceChangelogOkListener(this))
                .setOnCancelListener(new PreferenceChangelogCancelListener(this))
                .create();
        default:
            // Any id other than 0 gets the default handling, which creates no dialog.
            return super.onCreateDialog(id);
        }
	}
}
