/*
 * Sends an account change to the server in the background and posts the resulting handler code to
 * PreferenceAccount on the UI thread. The four execute arguments are email, username, password and
 * confirmation, and whichever are non-null decide which code is chosen. A successful email or
 * username change is followed by fetchAccountInfo, whose data replaces the local Account; if that
 * fetch does not return 1, code 0 is posted instead.
 */
package com.cynotra.notepad.activity;

import android.os.AsyncTask;

import com.lorrebex.account.Account;
import com.lorrebex.auth.AccountInfo;

final class SaveAccountTask extends AsyncTask<String, Void, Integer> {

	/**
	 * Cleared after the result is posted; setActivity swaps in a new instance.
	 */
	private PreferenceAccount activity = null;

	private final PreferenceAccount account;

	@Override
	protected final Integer doInBackground(final String... arguments) {
		return this.saveAccount(arguments);
	}

	@Override
	protected final void onPostExecute(final Integer message) {
		if (this.activity != null) {
			this.activity.handler.sendEmptyMessage(message);
			this.activity.setProgressBarIndeterminateVisibility(false);
			this.activity = null;
		}
	}

	public SaveAccountTask(final PreferenceAccount preferenceAccount, final PreferenceAccount callbackActivity) {
		super();
		this.account = preferenceAccount;
		this.activity = callbackActivity;
	}

	private Integer saveAccount(final String... dataArray) {
		// Fewer than four arguments returns 0, the generic failure code in AccountHandler.
		if (dataArray == null || dataArray.length < 4) {
			return 0;
		}
		final String email = dataArray[0];
		final String username = dataArray[1];
		final String password = dataArray[2];
		final String confirm = dataArray[3];
		// Stays 0 when every argument is null, so even a run with nothing to change posts code 0.
		int result = 0;
		// check if anything has changed, maybe user cancelled all dialog messages and we have nothing to do
		if (email != null || username != null || password != null || confirm != null) {
			// Starts at 3. For example, updateAccount returning 2 with an email set keeps 3,
			// returning 8 with only a username gives 5, and any unlisted return or an exception
			// gives 0.
			int message = 3;
			// map the server answer to a handler message
			try {
				switch (this.account.lorrebexClient.updateAccount(email, username, password, confirm)) {
					case 1: {
						if (email != null) {
							message = 1;
						} else if (username != null) {
							message = 4;
						} else {
							message = 8;
						}
						break;
					}
					case 2: {
						if (email == null) {
							if (username != null) {
								message = 7;
							} else {
								message = 9;
							}
						}
						break;
					}
					case 8: {
						if (email != null) {
							message = 2;
						} else if (username != null) {
							message = 5;
						} else {
							message = 9;
						}
						break;
					}
					default:
						message = 0;
						break;
				}
			} catch (final Exception e) {
				e.printStackTrace();
				message = 0;
			}
			// email or username changed?
			if (message != 1 && message != 4) {
				result = message;
			} else {
				// fetch account info from server and store it
				try {
					final AccountInfo accountInfo = new AccountInfo();
					switch (this.account.lorrebexClient.fetchAccountInfo(null, null, accountInfo)) {
						case 1: {
							// The local account is replaced only when fetchAccountInfo returns 1;
							// any other return leaves result at 0.
							final Account localAccount = Account.create(this.activity.getApplicationContext());
							localAccount.clear();
							localAccount.userId = accountInfo.userId;
							localAccount.email = accountInfo.email;
							localAccount.username = accountInfo.username;
							localAccount.createdOn = accountInfo.createdAt;
							localAccount.authToken = accountInfo.authToken;
							localAccount.loginType = "snaptic";
							localAccount.save();
							result = message;
							break;
						}
					}
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	public final void setActivity(final PreferenceAccount callbackActivity) {
		this.activity = callbackActivity;
	}
}
