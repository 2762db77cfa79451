/*
 * Keeps one user's account record as public fields mirrored to a private SharedPreferences file.
 * The constructor loads every field through reload, callers edit the fields directly and persist
 * them with save, and reset writes the defaults back. Instances share no memory, only the file, so
 * a save by one instance is not seen by another until it calls reload. isSignedIn, isMine,
 * isCatchFree and isCatchPro answer from the loaded fields. migrate copies login data from an
 * older prefs file, sets flags in the default preferences, and when signed in with a network it
 * starts a thread that fetches account info and saves it.
 */
package com.lorrebex.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.lorrebex.auth.AccountInfo;
import com.lorrebex.auth.ApiClient;

/**
 * Class for accessing the shared prefs storing user info.
 * 
 * Note: Avoid using SharedPreferencesChangeListener with multiple
 * instances of this class. All instances change the same values
 * under the hood. This leads to change notifications firing for 
 * each instance when any of them make an update.
 *
 */
public class CatchAccountPrefs {
	/**
	 * Keys in the current file. Renaming one strands any value stored under the old string, and
	 * reload would then return that field's default.
	 */
	private static final String KEY_USER_ID = "com.snaptic.account.AccountPreferences.USER_ID";
	private static final String KEY_USERNAME = "com.snaptic.account.AccountPreferences.USERNAME";
	private static final String KEY_EMAIL = "com.snaptic.account.AccountPreferences.EMAIL";
	private static final String KEY_CREATED_ON = "com.snaptic.account.AccountPreferences.CREATED_ON";
	private static final String KEY_AUTH_TOKEN = "com.snaptic.account.AccountPreferences.AUTH_TOKEN";
	private static final String KEY_LOGINTYPE = "com.snaptic.account.AccountPreferences.LOGINTYPE";
	private static final String KEY_PERIOD_LIMIT = "com.snaptic.account.AccountPreferences.MONTHLY_LIMIT";
	private static final String KEY_PERIOD_USAGE = "com.snaptic.account.AccountPreferences.MONTH_USAGE";
	private static final String KEY_PERIOD_START = "com.snaptic.account.AccountPreferences.PERIOD_START";
	private static final String KEY_PERIOD_END = "com.snaptic.account.AccountPreferences.PERIOD_END";
	private static final String KEY_SUBSCRIPTION_END = "com.snaptic.account.AccountPreferences.KEY_SUBSCRIPTION_END";
	
	private static final String KEY_ACCOUNT_LEVEL = "com.snaptic.account.AccountPreferences.KEY_ACCOUNT_LEVEL";
	private static final String KEY_ACCOUNT_DESCRIPTION = "com.snaptic.account.AccountPreferences.KEY_ACCOUNT_DESCRIPTION";
	
	/**
	 * reload returns these defaults for absent keys, and reset writes them out explicitly.
	 */
	public static final String DEFAULT_EMAIL = "";
	public static final long DEFAULT_USER_ID = -1;
	public static final String DEFAULT_USERNAME = "";
	public static final long DEFAULT_CREATED_ON = 0;
	public static final String DEFAULT_AUTH_TOKEN = "";
		
	public static final long DEFAULT_PERIOD_LIMIT = -1;
	public static final long DEFAULT_PERIOD_USAGE = -1;
	public static final long DEFAULT_PERIOD_START = 0;
	public static final long DEFAULT_PERIOD_END = 0;
	public static final long DEFAULT_SUBSCRIPTION_END = 0;
	
	/**
	 * With a default of -1, a level that was never stored counts as free in isCatchFree (which
	 * tests <= 0) and as not pro in isCatchPro (which needs exactly 1).
	 */
	public static final int DEFAULT_ACCOUNT_LEVEL = -1;
	public static final String DEFAULT_ACCOUNT_DESCRIPTION = "";
	
	public static final int CATCH_ACCOUNT_LEVEL_FREE = 0;
	public static final int CATCH_ACCOUNT_LEVEL_PRO = 1;
	
	public static final String LOGINTYPE_GOOGLE = "google";
	public static final String LOGINTYPE_CATCH = "snaptic";
	public static final String LOGINTYPE_NONE = "none";
	/**
	 * DEFAULT_LOGINTYPE equals LOGINTYPE_NONE, so a fresh file reads as signed out in isSignedIn.
	 */
	public static final String DEFAULT_LOGINTYPE = "none";
	
	/**
	 * Both flags live in the app's default SharedPreferences, not in PREFS_NAME, so reset and save
	 * never change them.
	 */
	public static final String KEY_ACCOUNT_PREFS_MIGRATED = "ACCOUNT_PREFS_MIGRATED";
	public static final String KEY_ACCOUNT_INFO_REFRESHED = "ACCOUNT_INFO_REFRESHED";
	
	private static final String PREFS_NAME = "SnapticAccountPreferences2";
	
	/**
	 * Read only by migrate. Its login type strings differ from the current ones: "loggedout"
	 * stands for no login.
	 */
	private static final String LEGACY_PREFS_NAME = "SnapticAccountPreferences";
	private static final String LEGACY_KEY_LOGINTYPE = "logintype";
	private static final String LEGACY_LOGINTYPE_NONE = "loggedout";
	private static final String LEGACY_LOGINTYPE_SNAPTIC = "snaptic";
	private static final String LEGACY_LOGINTYPE_GOOGLE = "google";
	private static final String LEGACY_KEY_USERNAME = "username";
	private static final String LEGACY_KEY_EMAIL = "email";
	private static final String LEGACY_AUTH_TOKEN = "auth_token";
	
	private SharedPreferences prefs;
	private Context mContext;
	
	public String email;
	public long userId;
	public String userName;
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
	 * Loads the fields at once, so a new instance already reflects whatever is on disk.
	 */
	public CatchAccountPrefs(Context context) {
		mContext = context;
		prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);			
		reload();
	}
	
	/**
	 * Get an instance of this class.
	 * 
	 * Changes to the fields are written to disk by {@link #save()}.
	 * 
	 * @param context
	 * @return a new instance loaded from disk
	 */
	public static CatchAccountPrefs getInstance(Context context) {
		// Builds a new object on each call with no caching, so two callers get independent copies
		// of the fields.
		return new CatchAccountPrefs(context);
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("email=\"").append(email);
		builder.append("\" userid=").append(userId);
		builder.append(" username=\"").append(userName);
		builder.append("\" created_on=").append(createdOn);
		builder.append(" auth_token=").append(authToken);
		builder.append(" accountLevel=").append(accountLevel);
		builder.append(" accountDescription=").append(accountDescription);
		builder.append(" periodLimit=").append(periodLimit);
		builder.append(" periodUsage=").append(periodUsage);
		builder.append(" periodStart=").append(periodStart);
		builder.append(" periodEnd=").append(periodEnd);
		builder.append(" subscriptionEnd=").append(subscriptionEnd);
		builder.append(" logintype=").append(loginType);
		return builder.toString();
	}
	
	/**
	 * Reload all field values from disk
	 * 
	 * @return this
	 */
	public CatchAccountPrefs reload() {		
		// Each key that is missing yields its DEFAULT_ constant. The fields are overwritten even
		// when unsaved edits exist.
		email = prefs.getString(KEY_EMAIL, DEFAULT_EMAIL);
		userId = prefs.getLong(KEY_USER_ID, DEFAULT_USER_ID);
		userName = prefs.getString(KEY_USERNAME, DEFAULT_USERNAME);
		createdOn = prefs.getLong(KEY_CREATED_ON, DEFAULT_CREATED_ON);
		authToken = prefs.getString(KEY_AUTH_TOKEN, DEFAULT_AUTH_TOKEN);
		loginType = prefs.getString(KEY_LOGINTYPE, DEFAULT_LOGINTYPE);
		periodLimit = prefs.getLong(KEY_PERIOD_LIMIT, DEFAULT_PERIOD_LIMIT);
		periodUsage = prefs.getLong(KEY_PERIOD_USAGE, DEFAULT_PERIOD_USAGE);
		periodStart = prefs.getLong(KEY_PERIOD_START, DEFAULT_PERIOD_START);
		periodEnd = prefs.getLong(KEY_PERIOD_END, DEFAULT_PERIOD_END);
		subscriptionEnd = prefs.getLong(KEY_SUBSCRIPTION_END, DEFAULT_SUBSCRIPTION_END);
		accountLevel = prefs.getInt(KEY_ACCOUNT_LEVEL, DEFAULT_ACCOUNT_LEVEL);
		accountDescription = prefs.getString(KEY_ACCOUNT_DESCRIPTION, DEFAULT_ACCOUNT_DESCRIPTION);
		
		return this;
	}
	
	/**
	 * Save all fields to disk.
	 * 
	 * @return this
	 */
	public CatchAccountPrefs save() {
		// Puts all thirteen fields into one editor. commit writes them synchronously before this
		// returns.
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString(KEY_EMAIL, email);
		ed.putLong(KEY_USER_ID, userId);
		ed.putString(KEY_USERNAME, userName);
		ed.putLong(KEY_CREATED_ON, createdOn);
		ed.putString(KEY_AUTH_TOKEN, authToken);
		ed.putString(KEY_LOGINTYPE, loginType);
		ed.putLong(KEY_PERIOD_LIMIT, periodLimit);
		ed.putLong(KEY_PERIOD_USAGE, periodUsage);
		ed.putLong(KEY_PERIOD_START, periodStart);
		ed.putLong(KEY_PERIOD_END, periodEnd);
		ed.putLong(KEY_SUBSCRIPTION_END, subscriptionEnd);
		ed.putInt(KEY_ACCOUNT_LEVEL, accountLevel);
		ed.putString(KEY_ACCOUNT_DESCRIPTION, accountDescription);
		ed.commit();
		
		return this;
	}
	
	/**
	 * Reset all values and save to disk.
	 * 
	 * @return this
	 */
	public CatchAccountPrefs reset() {
		email = DEFAULT_EMAIL;
		userId = DEFAULT_USER_ID;
		userName = DEFAULT_USERNAME;
		createdOn = DEFAULT_CREATED_ON;
		authToken = DEFAULT_AUTH_TOKEN;
		loginType = DEFAULT_LOGINTYPE;
		periodLimit = DEFAULT_PERIOD_LIMIT;
		periodUsage = DEFAULT_PERIOD_USAGE;
		periodStart = DEFAULT_PERIOD_START;
		periodEnd = DEFAULT_PERIOD_END;
		subscriptionEnd = DEFAULT_SUBSCRIPTION_END;
		accountLevel = DEFAULT_ACCOUNT_LEVEL;
		accountDescription = DEFAULT_ACCOUNT_DESCRIPTION;
		
		// Delegates to save, so the defaults reach the file at once and every other instance sees
		// them on its next reload.
		return save();
	}
	
	public boolean isSignedIn(){
		// Both conditions must hold. For example, loginType "google" with an empty authToken gives
		// false, as does a stored token with loginType "none".
		if (loginType.equals(LOGINTYPE_NONE))
			return false;
		if (authToken.length() == 0)
			return false;
		return true;
	}
	
	public boolean isMine(String nameOrLabel)
	{
		//"Me" label
		if ("Me".equals(nameOrLabel))
			return true;
		
		//if logged in...
		if(!loginType.equals(LOGINTYPE_NONE))
		{
			if (userName.equalsIgnoreCase(nameOrLabel)) {
				return true;
			}
		}
		//if not logged in, compare with last username
		else
		{
			// When signed out, the name is compared with "preferences_last_username" in the
			// default preferences rather than with userName from this file.
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
			if (sp.getString("preferences_last_username", "").equalsIgnoreCase(nameOrLabel)) {
				return true;
			}
		}
		
		return false;
	}
	
	public boolean isCatchFree() {
		// Uses <= so that the default level -1 is treated as free along with 0.
		return accountLevel <= CATCH_ACCOUNT_LEVEL_FREE;
	}
	
	public boolean isCatchPro() {
		return accountLevel == CATCH_ACCOUNT_LEVEL_PRO;
	}
	
	/**
	 * Migrate account prefs from legacy file to new file.
	 * 
	 * If signed in and online, start a background thread to refresh the
	 * values from the server. The value "ACCOUNT_INFO_REFRESHED" will be set
	 * to true when the refresh succeeds.
	 * If values could not be refreshed the flag stays unset.
	 */
	public void migrate() {		
		SharedPreferences legacyPrefs = mContext.getSharedPreferences(LEGACY_PREFS_NAME, Context.MODE_PRIVATE);
		// The default "loggedout" makes a missing legacy file behave like a signed-out user.
		String loginType = legacyPrefs.getString(LEGACY_KEY_LOGINTYPE, LEGACY_LOGINTYPE_NONE);
		
		//copy username/email/userid/authtoken from legacy
		if (loginType.equals(LEGACY_LOGINTYPE_SNAPTIC) || loginType.equals(LEGACY_LOGINTYPE_GOOGLE)) {
			email = legacyPrefs.getString(LEGACY_KEY_EMAIL, DEFAULT_EMAIL);
			userId = legacyPrefs.getLong(KEY_USER_ID, DEFAULT_USER_ID);
			userName = legacyPrefs.getString(LEGACY_KEY_USERNAME, DEFAULT_USERNAME);
			authToken = legacyPrefs.getString(LEGACY_AUTH_TOKEN, DEFAULT_AUTH_TOKEN);
			// Maps the legacy type onto the current constant. Here it assigns the field, while the
			// local loginType keeps the legacy value.
			this.loginType = loginType.equals(LEGACY_LOGINTYPE_SNAPTIC) ? LOGINTYPE_CATCH : LOGINTYPE_GOOGLE;
			save();
		}
		
		//set flag saying upgrade has been migrated
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		ed.putBoolean(KEY_ACCOUNT_PREFS_MIGRATED, true);
		
		//if migrating and not signed in... already refreshed :-)
		if (!isSignedIn()) 
		{
			ed.putBoolean(KEY_ACCOUNT_INFO_REFRESHED, true);
		} 
		//signed in, refresh only when online
		else
		{
			ConnectivityManager connManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			// A null result means there is no active network. No refresh runs and
			// KEY_ACCOUNT_INFO_REFRESHED stays unset.
			NetworkInfo netInfo = connManager == null ? null : connManager.getActiveNetworkInfo();
			if (netInfo != null)
			{
				//if signed in and have network, refresh the account info
				Thread refreshAccountInfoThread = new Thread() {
					@Override
					public void run() {
						super.run();
						
						// The token is set explicitly because the stored login has not yet been
						// established through the client. Only a fetchAccountInfo result of 1
						// updates the fields, saves them and sets the refreshed flag.
						ApiClient api = new ApiClient(mContext);
				
			        	try {
			        		AccountInfo accountInfo = new AccountInfo();
			        		//need to set auth token since we aren't logged in yet officially
			        		api.setAuthToken(authToken);
				        	switch (api.fetchAccountInfo(null, null, accountInfo)) {
				        	case 1:
				        		userId = accountInfo.userId;
			        			email = accountInfo.email;
			        			userName = accountInfo.username;
			        			createdOn = accountInfo.createdAt;
			        			authToken = accountInfo.authToken;
			        			save();
			        			
			        			SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
			        			ed.putBoolean(KEY_ACCOUNT_INFO_REFRESHED, true);
			        			ed.commit();
			        			
			        			break;
				        	default:
				        		//refresh failed, leave the flag unset
				        		break;
			        		}
		        		} catch (Exception e) {
		        			// An exception from the fetch or from save leaves the flag unset.
		        			// api.close sits outside the try, so it still runs after a caught
		        			// exception.
		        			e.printStackTrace();
		        		}
		        		
		        		api.close();
					}			
				};
				
				// start returns at once, so migrate commits its flags without waiting. The
				// thread's field writes can land after the caller has already read them.
				refreshAccountInfoThread.start();				
			}						
		}
		
		ed.commit();
	}
}
