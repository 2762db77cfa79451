/*
 * Thread started by Account.migrateLegacyPreferences that re-fetches account info with the stored
 * token. On result 1 it updates the identity fields and token, saves them, and sets
 * ACCOUNT_INFO_REFRESHED in the default preferences.
 */
package com.lorrebex.account;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import com.lorrebex.auth.AccountInfo;
import com.lorrebex.auth.ApiClient;

final class AccountRefreshThread extends Thread {
	final Account account;

	AccountRefreshThread(final Account account) {
		this.account = account;
	}

	@Override
	public final void run() {
		super.run();
		final ApiClient api = new ApiClient(account.context);
		try {
			final AccountInfo accountInfo = new AccountInfo();
			api.setAuthToken(account.authToken);
			switch (api.fetchAccountInfo(null, null, accountInfo)) {
			case 1:
				// Only these five fields are refreshed, so period, level and description values
				// stay as loaded.
				account.userId = accountInfo.userId;
				account.email = accountInfo.email;
				account.username = accountInfo.username;
				account.createdOn = accountInfo.createdAt;
				account.authToken = accountInfo.authToken;
				account.save();
				final SharedPreferences.Editor editor = PreferenceManager
						.getDefaultSharedPreferences(account.context).edit();
				editor.putBoolean("ACCOUNT_INFO_REFRESHED", true);
				editor.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		api.close();
	}
}
