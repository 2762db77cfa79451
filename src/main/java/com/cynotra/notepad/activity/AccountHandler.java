/*
 * Turns the integer codes posted by the account dialogs, listeners and background tasks into
 * toasts, analytics events and follow-up work on the PreferenceAccount screen. Codes 1, 4 and 8
 * log a success event and codes 3, 7 and 9 log a failure event; 1 and 4 also refresh the account
 * display. Code 12 cancels pending reminders and deletes every note and label, then falls through
 * to 14, which finishes the activity. Code 13 starts a BackupStateThread and keeps it in
 * PreferenceAccount.workerThread.
 */
package com.cynotra.notepad.activity;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.cynotra.notepad.Labels;
import com.cynotra.notepad.Notes;
import com.cynotra.notepad.R;
import com.cynotra.notepad.service.InitializeRemindersService;

/**
 * The no-argument Handler constructor binds to the current thread's Looper, so an instance must be
 * created on the UI thread for its toasts and view calls to work.
 */
final class AccountHandler extends Handler {

	/**
	 * Package-visible so BackupStateThread can reach the activity's context through this handler.
	 */
	final PreferenceAccount account;

	AccountHandler(PreferenceAccount preferenceAccount) {
		super();
		account = preferenceAccount;
	}

	@Override
	public final void handleMessage(final Message message) {
		switch (message.what) {
			case 4: {
				Toast.makeText(account.getApplicationContext(), R.string.snaptic_change_username_toast_success, Toast.LENGTH_SHORT).show();
				account.updateAccountDisplay();
				account.analyticsTracker.trackEvent("Account", "ChangedUsername", "", 0);
				break;
			}
			case 6: {
				Toast.makeText(account.getApplicationContext(), R.string.snaptic_change_username_toast_invalid, Toast.LENGTH_LONG).show();
				break;
			}
			case 5: {
				Toast.makeText(account.getApplicationContext(), R.string.snaptic_change_username_toast_unavailable, Toast.LENGTH_LONG).show();
				break;
			}
			case 7: {
				Toast.makeText(account.getApplicationContext(), R.string.snaptic_change_username_toast_failure, Toast.LENGTH_SHORT).show();
				account.analyticsTracker.trackEvent("AccountErrors", "ChangeUsernameFailed", "", 0);
				break;
			}
			case 1: {
				Toast.makeText(account.getApplicationContext(), R.string.snaptic_change_email_toast_success, Toast.LENGTH_SHORT).show();
				account.updateAccountDisplay();
				account.analyticsTracker.trackEvent("Account", "ChangedEmail", "", 0);
				break;
			}
			case 2: {
				Toast.makeText(account.getApplicationContext(), R.string.snaptic_change_email_toast_unavailable, Toast.LENGTH_LONG).show();
				break;
			}
			case 3: {
				Toast.makeText(account.getApplicationContext(), R.string.snaptic_change_email_toast_failure, Toast.LENGTH_SHORT).show();
				account.analyticsTracker.trackEvent("AccountErrors", "ChangeEmailFailed", "", 0);
				break;
			}
			case 9: {
				Toast.makeText(account.getApplicationContext(), R.string.snaptic_change_password_toast_failure, Toast.LENGTH_LONG).show();
				account.analyticsTracker.trackEvent("AccountErrors", "ChangePasswordFailed", "", 0);
				break;
			}
			case 10: {
				Toast.makeText(account.getApplicationContext(), R.string.snaptic_change_password_toast_too_short, Toast.LENGTH_LONG).show();
				break;
			}
			case 11: {
				Toast.makeText(account.getApplicationContext(), R.string.snaptic_change_password_toast_too_long, Toast.LENGTH_LONG).show();
				break;
			}
			case 8: {
				Toast.makeText(account.getApplicationContext(), R.string.snaptic_change_password_toast_success, Toast.LENGTH_SHORT).show();
				account.analyticsTracker.trackEvent("Account", "ChangedPassword", "", 0);
				break;
			}
			case 0: {
				Toast.makeText(account.getApplicationContext(), R.string.snaptic_change_setting_failure, Toast.LENGTH_SHORT).show();
				break;
			}
			case 12: {
				account.setProgressBarIndeterminateVisibility(true);
				// cancel alarm for all notes that have alarms set at the future
				final long now = System.currentTimeMillis();
				// managedQuery ties the cursor's lifecycle to the activity, which is why it is not
				// closed here; the current time is concatenated into the selection rather than
				// bound as an argument.
				final Cursor cursor = account.managedQuery(Notes.CONTENT_URI, new String[] { "_id", "reminder_date" }, "reminder_date > " + now, null, null);
				// moveToFirst returns false on an empty result, so the do-while loop runs only
				// when at least one row exists.
				if (cursor.moveToFirst()) {
					final int idIndex = cursor.getColumnIndex("_id");
					do {
						// cancel alarm
						final Intent intent = new Intent("com.android.intent.action.CANCEL_ALARM", ContentUris.withAppendedId(Notes.CONTENT_URI, cursor.getLong(idIndex)), account, InitializeRemindersService.class);
						// Each alarm is cancelled by starting InitializeRemindersService with the
						// CANCEL_ALARM action and the note's URI, e.g. Notes.CONTENT_URI with /42
						// appended for _id 42.
						account.startService(intent);
					}
					while (cursor.moveToNext());
				}
				// delete all Notes and Labels from database
				account.getContentResolver().delete(Labels.CONTENT_URI, null, null);
				// Alarms are cancelled before these deletes because afterwards the query could no
				// longer find the note ids.
				account.getContentResolver().delete(Notes.CONTENT_URI, null, null);

				account.setProgressBarIndeterminateVisibility(false);
				// fall through to close the settings
			}
			// Reached directly or by falling through from 12; either way the activity finishes.
			case 14: {
				account.finish();
				break;
			}
			case 13: {
				// update the backup state in the background
				PreferenceAccount.workerThread = new BackupStateThread(this);
				// The new thread replaces whatever the static field held; an earlier thread is not
				// stopped or joined.
				PreferenceAccount.workerThread.start();
				break;
			}
			default:
				// Unknown codes go to the base Handler, whose handleMessage does nothing.
				super.handleMessage(message);
				break;
		}
	}
}
