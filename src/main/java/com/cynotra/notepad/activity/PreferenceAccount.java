/*
 * Settings screen for the signed-in account. It shows the username, email and creation date, and
 * its rows open dialogs to change the username, email or password or to sign out. Changes run
 * through a single SaveAccountTask. The task survives configuration changes:
 * onRetainNonConfigurationInstance returns it, and the next onCreate reattaches it. Sign-out
 * stores the last user in default preferences, clears the account and starts ClearFbSsoTask. The
 * three dialog fields are set in onPrepareDialog, and the static clear helpers set them back to
 * null.
 */
package com.cynotra.notepad.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.cynotra.notepad.Notes;
import com.cynotra.notepad.R;
import com.lorrebex.account.Account;
import com.lorrebex.auth.ApiClient;
import com.lorrebex.metrics.MPWrapper;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.social.facebook.FacebookClient;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceAccount extends PreferenceActivity {
	/**
	 * Each field holds the dialog last prepared for its id, or null.
	 */
	Dialog usernameDialog = null;
	Dialog emailDialog = null;
	Dialog passwordDialog = null;
	
	GoogleAnalyticsTracker analyticsTracker;
    MPWrapper metricsWrapper;
	ApiClient lorrebexClient;
	FacebookClient facebook;
	
	/**
	 * startAccountTask reads this field to refuse a second save while one is running, and it is
	 * passed to the next instance across configuration changes.
	 */
	SaveAccountTask accountTask;
	
	/**
	 * Matches one or more ASCII letters, digits or underscores and nothing else: "john_2" matches,
	 * while "john.doe" and the empty string do not.
	 */
	public final Pattern usernamePattern = Pattern.compile("^([a-zA-Z0-9_]+)$");
	
	static Thread workerThread = null;

	Handler handler = new AccountHandler(this);

	/**
	 * Starts a save only when no task is running, so a finished or never-started task is replaced.
	 * A running task makes the call do nothing. With no active network, a toast is shown and no
	 * task starts. The values are passed to the task in the order email, username, password,
	 * confirmation.
	 */
	static void startAccountTask(PreferenceAccount account, String email, String username, String password, String confirmation) {
		if (account.accountTask == null || account.accountTask.getStatus() != AsyncTask.Status.RUNNING) {
			ConnectivityManager connectivity = (ConnectivityManager) account.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null && connectivity.getActiveNetworkInfo() != null) {
				account.accountTask = new SaveAccountTask(account, account);
				account.accountTask.execute(new String[] { email, username, password, confirmation });
				// The title-bar spinner works only because onCreate requested
				// FEATURE_INDETERMINATE_PROGRESS.
				account.setProgressBarIndeterminateVisibility(true);
			} else {
				Toast.makeText(account, R.string.snaptic_sync_account_toast_no_network, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * The current user id and name are saved before the account is cleared. NoteCountTask later
	 * compares preferences_last_user_id with the signed-in user to decide whether to count notes.
	 */
	static void signOut(PreferenceAccount account, boolean clearNotes) {
		final Account current = Account.create(account);
		PreferenceManager.getDefaultSharedPreferences(account).edit().putLong("preferences_last_user_id", current.userId).commit();
		PreferenceManager.getDefaultSharedPreferences(account).edit().putString("preferences_last_user_name", current.username)
				.commit();
		current.clear();
		
		// A non-zero database_backup_state sends message 13 to this screen's handler. A missing
		// key reads as 0, and then no message is sent.
		if (PreferenceManager.getDefaultSharedPreferences(account.getApplicationContext())
				.getInt("database_backup_state", 0) != 0) {
			account.handler.sendEmptyMessage(13);
		}
		
		if (clearNotes) {
			account.analyticsTracker.trackEvent("SignOut", "ClearedNotes", "", 0);
		} else {
			account.analyticsTracker.trackEvent("SignOut", "RetainedNotes", "", 0);
		}
		
		// The client is created here if none exists, so ClearFbSsoTask always gets a non-null client.
		if (account.facebook == null) {
			account.facebook = new FacebookClient("YOUR_FACEBOOK_APP_ID");
		}
		// clearNotes is passed on to ClearFbSsoTask, while the analytics and metrics events above
		// and below only record the choice.
		new ClearFbSsoTask(account, clearNotes).execute(new FacebookClient[] { account.facebook });
		
		JSONObject properties = new JSONObject();
		// A JSONException from put is ignored, and the metrics event is still sent.
		try {
			properties.put("cleared_notes", clearNotes);
		} catch (JSONException e) {}
		account.metricsWrapper.trackEvent("Signed Out", properties);
	}

	/**
	 * Forgets the prepared username dialog and always returns null.
	 */
	static Dialog clearUsernameDialog(PreferenceAccount account) {
		account.usernameDialog = null;
		return null;
	}

	/**
	 * Forgets the prepared email dialog and always returns null.
	 */
	static Dialog clearEmailDialog(PreferenceAccount account) {
		account.emailDialog = null;
		return null;
	}

	/**
	 * Forgets the prepared password dialog and always returns null.
	 */
	static Dialog clearPasswordDialog(PreferenceAccount account) {
		account.passwordDialog = null;
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, so this call comes before
		// super.onCreate and addPreferencesFromResource.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		super.onCreate(savedInstanceState);
		
		analyticsTracker = GoogleAnalyticsTracker.getInstance();
		analyticsTracker.start(this.getString(R.string.google_analytics_code), 30, this);
		analyticsTracker.trackPageView("/PreferenceAccount");
		
		metricsWrapper = MPWrapper.getInstance(this);
		metricsWrapper.trackSampledEvent("AK Settings Displayed");
		
		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.preferences_account);
		
		lorrebexClient = new ApiClient(this);
		Account account = Account.create(this);
		lorrebexClient.setAuthToken(account.authToken);
		
		// A SaveAccountTask handed over by the previous instance is picked up here, and the
		// spinner is turned back on if that task is still running. Any other retained object is
		// ignored.
		final Object retained = getLastNonConfigurationInstance();
		if (retained != null) {
			if (retained instanceof SaveAccountTask) {
				try {
					accountTask = (SaveAccountTask) retained;
					if (accountTask != null && accountTask.getStatus() == AsyncTask.Status.RUNNING) {
						setProgressBarIndeterminateVisibility(true);
					}
				} catch (Exception e) { e.printStackTrace(); }
			}
		}
		
		if (accountTask != null) {
			// setActivity rebinds a carried-over task to this new instance.
			accountTask.setActivity(this);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		updateAccountDisplay();
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Read back by onCreate after a configuration change; null when no save was started.
		return accountTask;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (analyticsTracker != null)
			analyticsTracker.stop();
		
		if (metricsWrapper != null)
			metricsWrapper.flush();
		
		// A save still running is handed to the next instance (onRetainNonConfigurationInstance)
		// and goes on with this client.
		if (lorrebexClient != null && (accountTask == null || accountTask.getStatus() != AsyncTask.Status.RUNNING))
			lorrebexClient.close();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Activity results are forwarded only after signOut has created the client. If the
		// callback throws, a toast is shown and the error is logged, so the activity keeps
		// running.
		if (facebook != null) {
			try {
				facebook.authorizeCallback(requestCode, resultCode, data);
			} catch (Exception e) {
				Toast.makeText(this, R.string.toast_facebook_auth_error, Toast.LENGTH_SHORT).show();
				Log.e(getString(R.string.app_name), "Facebook auth callback caused exception", e);
			}
		}
	}

	/**
	 * Runs from onResume, so the account is read again each time the screen returns and the titles
	 * follow changes made elsewhere. A createdOn of 0 removes the creation-date row. Any other
	 * value is shown as a date without the time.
	 */
	final void updateAccountDisplay() {
		final Account account = Account.create(this);
		final PreferenceCategory accountCategory = (PreferenceCategory)getPreferenceScreen().findPreference("account_preferences");
		final PreferenceScreen username = (PreferenceScreen)getPreferenceScreen().findPreference("account_username");
		final PreferenceScreen email = (PreferenceScreen)getPreferenceScreen().findPreference("account_email");
		final PreferenceScreen date = (PreferenceScreen)getPreferenceScreen().findPreference("account_created_on");
		
		username.setTitle(account.username);
		email.setTitle(account.email);
		
        // After the row is removed, findPreference returns null, so this check keeps later
        // onResume calls from failing.
        if (date != null) {
            if (account.createdOn == 0L) {
            	accountCategory.removePreference(date);
            } else {
            	date.setSummary(DateUtils.formatDateTime(this, account.createdOn,
						DateUtils.FORMAT_SHOW_DATE));
            }
		}
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		// Four keys open dialogs and consume the click: username opens 2, email 1, password 3 and
		// sign-out 0. Any other key gets the default handling.
		boolean result = true;
		final String key = preference.getKey();

		if ("account_username".equals(key)) {
			showDialog(2);
		} else if ("account_email".equals(key)) {
			showDialog(1);
		} else if ("account_change_password".equals(key)) {
			showDialog(3);
		} else if ("account_sign_out".equals(key)) {
			showDialog(0);
		} else {
			result = super.onPreferenceTreeClick(preferenceScreen, preference);
		}
		return result;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Only dialogs 1 to 3 are kept in fields, and the sign-out dialog 0 is not stored.
		switch (id) {
		case 2:
			usernameDialog = dialog;
			break;
		case 1:
			emailDialog = dialog;
			break;
		case 3:
			passwordDialog = dialog;
			break;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		
		switch (id) {
		case 0: {
			// When any note has a non-zero api_pending_op, the pending variant of the message is
			// used. For example, two pending notes select it and zero keep the default. A null
			// cursor also keeps the default.
			int message = R.string.snaptic_logout_dialog_message;
			Cursor localNotesCursor = getContentResolver().query(Notes.CONTENT_URI,
					new String[] { "_id", "api_pending_op" },
					"api_pending_op != 0",
					null,
					null);
			if (localNotesCursor != null) {
				if (localNotesCursor.getCount() > 0) {
					message = R.string.snaptic_logout_dialog_message_pending;
				}
				// The cursor is needed only for its count, so it is closed before the dialog is
				// built.
				localNotesCursor.close();
			}
			
			// The positive button signs out keeping notes, and the negative button signs out
			// clearing them.
			result = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.snaptic_logout_dialog_title)
				.setMessage(message)
				.setPositiveButton(R.string.snaptic_logout_choice_keep_notes, new SignOutKeepNotesClickListener(this))
				.setNegativeButton(R.string.snaptic_logout_choice_clear_notes, new SignOutClearNotesClickListener(this))
				.create();
			}
			break;
			
		case 1: {
			LayoutInflater factory = LayoutInflater.from(this);
			final View changeEmailView = factory.inflate(R.layout.change_email,  null);
			
			final EditText email = (EditText)changeEmailView.findViewById(R.id.change_email);
			// The field starts with the current email, and the listeners receive the EditText so
			// they can read the edited value.
			email.setText(Account.create(getApplicationContext()).email);
			email.setOnEditorActionListener(new EmailEditorActionListener(this, email));
			
			result = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.snaptic_change_email_dialog_title)
					.setView(changeEmailView)
					.setPositiveButton(R.string.snaptic_change_action_button_title, new EmailClickListener(this, email))
					.setOnCancelListener(new EmailCancelListener(this, email))
					.create();
			result.setOnDismissListener(new PasswordDialogDismissListener(this));
		}
		break;
		
		case 3: {
			LayoutInflater factory = LayoutInflater.from(this);
			final View changePasswordView = factory.inflate(R.layout.change_password, null);
			
			final EditText oldPassword = (EditText)changePasswordView.findViewById(R.id.change_password_old);
			final EditText newPassword = (EditText)changePasswordView.findViewById(R.id.change_password_new);
			// The editor-action listener receives both fields, and the watcher below tracks the
			// new password as it is typed.
			newPassword.setOnEditorActionListener(new PasswordEditorActionListener(this, oldPassword, newPassword));
			newPassword.addTextChangedListener(new PasswordLengthWatcher(this, newPassword));
			
			result = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.snaptic_change_password_dialog_title)
					.setView(changePasswordView)
					.setPositiveButton(R.string.snaptic_change_action_button_title, new PasswordConfirmClickListener(this, oldPassword, newPassword))
					.setOnCancelListener(new ClearFieldsCancelListener(this, oldPassword, newPassword))
					.create();
			result.setOnDismissListener(new UsernameDialogDismissListener(this));
		}
		break;
		
		case 2: {
			LayoutInflater factory = LayoutInflater.from(this);
			final View changeUserNameView = factory.inflate(R.layout.change_username, null);
			
			final EditText userName = (EditText)changeUserNameView.findViewById(R.id.change_username);
			userName.setText(Account.create(this).username);
			// The field starts with the current username, and the editor-action listener, the
			// watcher and the dialog listeners all receive the same EditText.
			userName.setOnEditorActionListener(new UsernameEditorActionListener(this, userName));
			userName.addTextChangedListener(new UsernameWatcher(this, userName));
			
			result = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.snaptic_change_username_dialog_title)
					.setView(changeUserNameView)
					.setPositiveButton(R.string.snaptic_change_action_button_title, new UsernameClickListener(this, userName))
					.setOnCancelListener(new UsernameCancelListener(this, userName))
					.create();
			result.setOnDismissListener(new EmailDialogDismissListener(this));
		}
		break;
		}
		return result;
	}
}
