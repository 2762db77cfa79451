package com.cynotra.notepad.activity;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.cynotra.notepad.R;
import com.lorrebex.account.Account;
import com.lorrebex.auth.AccountInfo;
import com.lorrebex.auth.AuthApi;

/**
 * Signs in to the notes server with a Facebook access token and saves the account. Busy then
 * starts the sync and answers RESULT_OK, or shows the error toast, and closes.
 */
final class FacebookAuthTask extends AsyncTask<String, Void, Integer> {

	private final Busy busy;

	FacebookAuthTask(final Busy activity) {
		super();
		this.busy = activity;
	}

	@Override
	protected final Integer doInBackground(final String... tokens) {
		final Context context = this.busy.getApplicationContext();
		final AuthApi api = new AuthApi(context);
		final AccountInfo info = new AccountInfo();
		final int status = api.loginWithFacebook(tokens[0], info);
		api.close();
		if (status == 1) {
			// loginWithFacebook fills the id, username and token only
			final Account account = Account.create(context).clear();
			account.userId = info.userId;
			account.username = info.username;
			account.authToken = info.authToken;
			account.loginType = "snaptic";
			account.save();
		}
		return Integer.valueOf(status);
	}

	@Override
	protected final void onPostExecute(final Integer status) {
		if (status.intValue() == 1) {
			NoteList.syncOnSignIn(this.busy, Uri.parse("facebook://"), this.busy.tracker, "Busy");
			this.busy.setResult(Activity.RESULT_OK);
		} else {
			Toast.makeText(this.busy, R.string.toast_facebook_auth_error, Toast.LENGTH_SHORT).show();
		}
		this.busy.tracker.trackEvent("Busy", "FacebookAuth", status.intValue() == 1 ? "SignedIn" : "Failed", 0);
		this.busy.finish();
	}
}
