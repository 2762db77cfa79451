/*
 * The network chain runs on AsyncTask's worker thread and the result on the UI thread; the status
 * int from AuthApi is the only value passed between them, so the code from doInBackground decides
 * every message in onPostExecute.
 */
package com.cynotra.notepad.activity;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.cynotra.notepad.R;
import com.lorrebex.account.Account;
import com.lorrebex.auth.AccountInfo;
import com.lorrebex.auth.AuthApi;

/**
 * Signs in (mode 1) or signs up (mode 0) with the email or username and password given to
 * execute: a ticket, the sign-in, the access token, then the account info. On success the account
 * is saved as a "snaptic" login, the sync starts and SignIn closes; otherwise the failure's
 * message shows on the form.
 */
final class SignInTask extends AsyncTask<String, Void, Integer> {

	private static final String CONSUMER_KEY = "YOUR_CLIENT_ID";
	private static final String CONSUMER_SECRET = "YOUR_CLIENT_SECRET";

	private final SignIn signIn;

	/**
	 * A value of 0 requests a sign-up from api.signIn and selects the registration metric and the
	 * taken message; any other value is treated as a sign-in.
	 */
	private final int mode;

	/**
	 * Set by the screen that opened SignIn; each flag only adds its own analytics event on
	 * success.
	 */
	private final boolean onLaunch;

	private final boolean accountReminder;

	SignInTask(final SignIn activity, final int signInMode, final boolean fromOnLaunch, final boolean fromAccountReminder) {
		super();
		this.signIn = activity;
		this.mode = signInMode;
		this.onLaunch = fromOnLaunch;
		this.accountReminder = fromAccountReminder;
	}

	@Override
	protected final Integer doInBackground(final String... credentials) {
		final Context context = this.signIn.getApplicationContext();
		final AuthApi api = new AuthApi(context);
		// These StringBuffers are out-parameters: each AuthApi step appends its value there for
		// the next step to read.
		final StringBuffer ticket = new StringBuffer();
		final StringBuffer authCode = new StringBuffer();
		final StringBuffer bearer = new StringBuffer();
		final AccountInfo info = new AccountInfo();
		// each step runs only when the one before it answered 1
		int status = api.fetchTicket(ticket);
		if (status == 1) {
			status = api.signIn(credentials[0], credentials[1], CONSUMER_KEY, ticket.toString(), this.mode == 0, authCode);
		}
		if (status == 1) {
			status = api.fetchAccessToken(authCode.toString(), CONSUMER_KEY, CONSUMER_SECRET, bearer);
		}
		if (status == 1) {
			api.setAuthToken(bearer.toString());
			status = api.fetchAccountInfo(null, null, info);
		}
		// The API is closed before saving, whatever the status, since the account is built from
		// info alone.
		api.close();
		if (status == 1) {
			final Account account = Account.create(context).clear();
			account.userId = info.userId;
			account.email = info.email;
			account.username = info.username;
			account.createdOn = info.createdAt;
			// The stored token is the auth_token from the account info, not the bearer token
			// returned by fetchAccessToken.
			account.authToken = info.authToken;
			account.accountLevel = info.accountLevel;
			account.accountDescription = info.accountDescription;
			account.periodLimit = info.periodLimit;
			account.periodStart = info.periodStart;
			account.periodEnd = info.periodEnd;
			account.periodUsage = info.periodUsage;
			account.subscriptionEnd = info.subscriptionEnd;
			account.loginType = "snaptic";
			account.save();
		}
		return Integer.valueOf(status);
	}

	@Override
	protected final void onPostExecute(final Integer status) {
		final int code = status.intValue();
		if (code == 1) {
			// Sync starts before finishAndRecordHelp, which closes SignIn.
			NoteList.syncOnSignIn(this.signIn, Uri.parse("snaptic://"), this.signIn.mAnalyticsTracker, "SignIn");
			if (this.onLaunch) {
				this.signIn.mAnalyticsTracker.trackEvent("SignIn", "OnLaunch", "SignedIn", 0);
			}
			if (this.accountReminder) {
				this.signIn.mAnalyticsTracker.trackEvent("SignIn", "AccountReminder", "SignedIn", 0);
			}
			this.signIn.mMetrics.trackEvent(this.mode == 0 ? "AK Registration Completed" : "AK Sign In Completed", this.signIn.getFormParams());
			this.signIn.finishAndRecordHelp(true);
			return;
		}
		// For example, code 17 in mode 0 shows the taken message and in mode 1 the unauthorized
		// one, while code 5 or 9 falls through to the generic failure.
		final int message;
		switch (code) {
			case 0:
				message = R.string.sign_in_error_no_answer;
				break;
			case 2:
				message = R.string.sign_in_error_unauthorized;
				break;
			case 17:
				// the server refuses a sign-up for an email that has an account
				message = this.mode == 0 ? R.string.sign_in_error_taken : R.string.sign_in_error_unauthorized;
				break;
			case 8:
			case 11:
			case 14:
			case 15:
			case 16:
				message = R.string.sign_in_error_busy;
				break;
			default:
				message = R.string.sign_in_error_failed;
				break;
		}
		Toast.makeText(this.signIn, message, Toast.LENGTH_LONG).show();
		// The event label carries the raw code, for example "Error17", so codes that share a toast
		// stay distinct in analytics.
		this.signIn.mAnalyticsTracker.trackEvent("SignIn", "Go", "Error" + code, 0);
	}
}
