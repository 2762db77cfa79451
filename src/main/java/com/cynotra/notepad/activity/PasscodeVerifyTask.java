/*
 * Runs ApiClient.fetchAccountInfo with the first two strings passed to execute and turns its
 * result code into a message for PasscodeActivity's handler. The message is posted on the UI
 * thread, and the progress spinner is hidden at the same time. setActivity lets a new activity
 * instance receive the result, and a null callback suppresses it.
 */
package com.cynotra.notepad.activity;

import android.os.AsyncTask;

import com.lorrebex.auth.AccountInfo;
import com.lorrebex.auth.ApiClient;

/**
 * Checks the passcode credentials in the background and reports the result
 * to the activity's handler.
 */
final class PasscodeVerifyTask extends AsyncTask<String, Void, Integer> {

	private PasscodeActivity callbackActivity = null;

	private final PasscodeActivity activity;

	private ApiClient verifier;

	@Override
	protected final Integer doInBackground(final String... arguments) {
		return this.verify(arguments);
	}

	@Override
	protected final void onPostExecute(final Integer message) {
		if (this.callbackActivity != null) {
			this.callbackActivity.handler.sendEmptyMessage(message);
			this.callbackActivity.setProgressBarIndeterminateVisibility(false);
			this.callbackActivity = null;
		}
	}

	public PasscodeVerifyTask(final PasscodeActivity activity, final PasscodeActivity callbackActivity) {
		super();
		this.activity = activity;
		this.callbackActivity = callbackActivity;
		this.verifier = new ApiClient(this.callbackActivity);
	}

	/**
	 * Checks the given credentials and maps the result to a handler message.
	 */
	private Integer verify(final String... data) {
		// Starts at 5, which stays the answer for any other result code or an exception; codes 1,
		// 2 and 5 map to 3, 4 and 6, e.g. a result of 2 posts message 4.
		int message = 5;
		try {
			final AccountInfo accountInfo = new AccountInfo();
			final int veriCode = this.verifier.fetchAccountInfo(data[0], data[1], accountInfo);
			switch (veriCode) {
				case 1:
					message = 3;
					break;
				case 2:
					message = 4;
					break;
				case 5:
					message = 6;
					break;
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		// Reached whether or not fetchAccountInfo threw, because any Exception is caught above.
		this.verifier.close();
		return message;
	}

	public final void setActivity(final PasscodeActivity passcodeActivity) {
		this.callbackActivity = passcodeActivity;
	}
}
