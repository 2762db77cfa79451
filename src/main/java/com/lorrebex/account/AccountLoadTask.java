/*
 * Fetches account info on a background thread using the stored token. When fetchAccountInfo
 * returns 1, it copies every returned field except loginType into a freshly loaded Account and
 * saves it. The result code is returned as an Integer.
 */
package com.lorrebex.account;

import android.content.Context;
import android.os.AsyncTask;
import com.lorrebex.auth.AccountInfo;
import com.lorrebex.auth.AuthApi;

public final class AccountLoadTask extends AsyncTask {
	private Context context;

	public AccountLoadTask(final Context pContext) {
		// Keeps the application context rather than the caller's context for the background work.
		context = pContext.getApplicationContext();
	}

	@Override
	protected final Object doInBackground(final Object[] params) {
		final Account account = Account.create(context);
		final AccountInfo accountInfo = new AccountInfo();
		final AuthApi api = new AuthApi(context);
		api.setAuthToken(account.authToken);
		final int result = api.fetchAccountInfo(null, null, accountInfo);
		if (result == 1) {
			account.userId = accountInfo.userId;
			account.email = accountInfo.email;
			account.username = accountInfo.username;
			account.createdOn = accountInfo.createdAt;
			account.authToken = accountInfo.authToken;
			account.accountLevel = accountInfo.accountLevel;
			account.accountDescription = accountInfo.accountDescription;
			account.periodLimit = accountInfo.periodLimit;
			account.periodStart = accountInfo.periodStart;
			account.periodEnd = accountInfo.periodEnd;
			account.periodUsage = accountInfo.periodUsage;
			account.subscriptionEnd = accountInfo.subscriptionEnd;
			account.save();
		}
		// The client is closed whatever the fetch result was.
		api.close();
		return Integer.valueOf(result);
	}
}
