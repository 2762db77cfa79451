/*
 * Holds the signed-in account as public fields that are read from a private preferences file. save
 * writes every field back in one commit, and clear resets the fields to the constructor's defaults
 * and saves them. migrateLegacyPreferences copies login data from an older preferences file and
 * flags the migration in the default preferences. When the user is logged in and a network is
 * active, it also starts AccountRefreshThread. That thread, like AccountLoadTask, sets fields
 * directly and then calls save.
 */
package com.lorrebex.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

public final class Account {

	/**
	 * This is the store that the constructor reads and save writes; migrateLegacyPreferences uses
	 * a different, older file.
	 */
	private SharedPreferences prefs;
	public String email;
	public long userId;
	public String username;
	public long createdOn;
	public String authToken;
	public String loginType;
	public long periodLimit;
	public long periodUsage;
	public long periodStart;
	public long periodEnd;
	public long subscriptionEnd;
	public int accountLevel;
	public String accountDescription;
	/**
	 * Package-private so AccountRefreshThread can reach preferences and services.
	 */
	Context context;

	/**
	 * The defaults used here are the same values clear sets, so an account with nothing stored
	 * looks cleared and isLoggedIn returns false.
	 */
	private Account(final Context c) {
		context = c;
		prefs = context.getSharedPreferences("SnapticAccountPreferences2",
				Context.MODE_PRIVATE);
		email = prefs.getString("com.snaptic.account.AccountPreferences.EMAIL", "");
		userId = prefs.getLong("com.snaptic.account.AccountPreferences.USER_ID", -1);
		username = prefs.getString("com.snaptic.account.AccountPreferences.USERNAME", "");
		createdOn = prefs.getLong("com.snaptic.account.AccountPreferences.CREATED_ON", 0);
		authToken = prefs.getString("com.snaptic.account.AccountPreferences.AUTH_TOKEN", "");
		loginType = prefs.getString("com.snaptic.account.AccountPreferences.LOGINTYPE", "none");
		periodLimit = prefs.getLong("com.snaptic.account.AccountPreferences.MONTHLY_LIMIT", -1);
		periodUsage = prefs.getLong("com.snaptic.account.AccountPreferences.MONTH_USAGE", -1);
		periodStart = prefs.getLong("com.snaptic.account.AccountPreferences.PERIOD_START", 0);
		periodEnd = prefs.getLong("com.snaptic.account.AccountPreferences.PERIOD_END", 0);
		subscriptionEnd = prefs.getLong("com.snaptic.account.AccountPreferences.KEY_SUBSCRIPTION_END", 0);
		accountLevel = prefs.getInt("com.snaptic.account.AccountPreferences.KEY_ACCOUNT_LEVEL", -1);
		accountDescription = prefs.getString(
				"com.snaptic.account.AccountPreferences.KEY_ACCOUNT_DESCRIPTION", "");

	}

	/**
	 * create
	 * 
	 * @param context
	 * @return Account
	 */
	public final static Account create(Context context) {
		// Each call rereads preferences, so separate instances do not see each other's unsaved
		// field changes.
		return new Account(context);
	}

	/**
	 * migrateLegacyPreferences
	 */
	public final void migrateLegacyPreferences() {
		final String LOGINTYPE_KEY = "logintype";
		final String SNAPTIC_PREFS = "SnapticAccountPreferences";
		final SharedPreferences prefs = context.getSharedPreferences(
				SNAPTIC_PREFS, Context.MODE_PRIVATE);
		// A missing legacy value reads as "loggedout", so with no legacy data nothing is copied.
		final String logintype = prefs.getString(LOGINTYPE_KEY, "loggedout");
		if (logintype.equals("snaptic") || logintype.equals("google")) {
			email = prefs.getString("email", "");
			// The user id is read from the old file under the new-style key, unlike the other
			// copied fields.
			userId = prefs.getLong("com.snaptic.account.AccountPreferences.USER_ID",-1);
			username = prefs.getString("username", "");
			authToken = prefs.getString("auth_token", "");
			loginType = logintype.equals("snaptic") ? "snaptic" : "google";
			save();
		}

		// The migration flag is set whether or not legacy data was found.
		final SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		editor.putBoolean("ACCOUNT_PREFS_MIGRATED", true);
		// With no login there is nothing to fetch, so the refresh flag is set at once. When logged
		// in, the thread sets the flag only after a successful fetch. With no active network, the
		// flag stays unset.
		if (!isLoggedIn()) {
			editor.putBoolean("ACCOUNT_INFO_REFRESHED", true);
		} else {
			final ConnectivityManager connManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connManager != null
					&& connManager.getActiveNetworkInfo() != null) {
				final AccountRefreshThread accountRefreshThread = new AccountRefreshThread(
						this);
				accountRefreshThread.start();
			}
		}
		// This commit can run while the started thread is also writing to the same default
		// preferences.
		editor.commit();
	}

	/**
	 * isLoggedIn
	 * 
	 * @return boolean
	 */
	public final boolean isLoggedIn() {
		// Both conditions are needed; for example, loginType "google" with an empty token counts
		// as logged out.
		return !loginType.equals("none") && authToken.length() > 0;
	}

	/**
	 * save
	 * 
	 * @return Account
	 */
	public final Account save() {
		// commit writes synchronously, and returning this allows chaining, as clear does.
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString("com.snaptic.account.AccountPreferences.EMAIL", email);
		editor.putLong("com.snaptic.account.AccountPreferences.USER_ID", userId);
		editor.putString("com.snaptic.account.AccountPreferences.USERNAME", username);
		editor.putLong("com.snaptic.account.AccountPreferences.CREATED_ON", createdOn);
		editor.putString("com.snaptic.account.AccountPreferences.AUTH_TOKEN", authToken);
		editor.putString("com.snaptic.account.AccountPreferences.LOGINTYPE", loginType);
		editor.putLong("com.snaptic.account.AccountPreferences.MONTHLY_LIMIT", periodLimit);
		editor.putLong("com.snaptic.account.AccountPreferences.MONTH_USAGE", periodUsage);
		editor.putLong("com.snaptic.account.AccountPreferences.PERIOD_START", periodStart);
		editor.putLong("com.snaptic.account.AccountPreferences.PERIOD_END", periodEnd);
		editor.putLong("com.snaptic.account.AccountPreferences.KEY_SUBSCRIPTION_END", subscriptionEnd);
		editor.putInt("com.snaptic.account.AccountPreferences.KEY_ACCOUNT_LEVEL", accountLevel);
		editor.putString("com.snaptic.account.AccountPreferences.KEY_ACCOUNT_DESCRIPTION",
				accountDescription);
		editor.commit();
		return this;
	}

	/**
	 * clear
	 * 
	 * @return Account
	 */
	public final Account clear() {
		// These reset values match the constructor's defaults, so a later create reads the same
		// state back.
		email = "";
		userId = -1;
		username = "";
		createdOn = 0;
		authToken = "";
		loginType = "none";
		periodLimit = -1;
		periodUsage = -1;
		periodStart = 0;
		periodEnd = 0;
		subscriptionEnd = 0;
		accountLevel = -1;
		accountDescription = "";
		return save();
	}

	/**
	 * toString
	 * 
	 * @return String
	 */
	@Override
	public final String toString() {
		return ("email=\"" + email + "\" userid=" + userId + " username=\""
				+ username + "\" created_on=" + createdOn + " auth_token="
				+ authToken + " accountLevel=" + accountLevel
				+ " accountDescription=" + accountDescription
				+ " periodLimit=" + periodLimit + " periodUsage=" + periodUsage
				+ " periodStart=" + periodStart + " periodEnd=" + periodEnd
				+ " subscriptionEnd=" + subscriptionEnd + " logintype=" + loginType);
	}

	public final boolean isCurrentUser(final long userId) {
		// An id of -1 always matches. When logged out, the id saved as preferences_last_user_id
		// also matches. Otherwise the id must equal the stored userId. For example, if logged out
		// with last user 42, then 42 returns true, while 7 returns true only if userId is 7.
		if (userId == -1
				|| (loginType.equals("none") && PreferenceManager
						.getDefaultSharedPreferences(context).getLong(
								"preferences_last_user_id", -1) == userId)) {
			return true;
		}
		return userId == this.userId;
	}
}
