/*
 * Collects startup properties into one JSON object, sends it through MPWrapper and records the
 * first launch. run first checks a private preference for a first-launch timestamp, writing it and
 * setting AKapp.firstLaunch when it is missing. That has to happen before props is built, because
 * the flag is put into it. Experiment variation, referrer UTM pairs, account state, version and
 * screen size follow, and the first-launch events are sent after the properties.
 */
package com.cynotra.notepad;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import com.cynotra.util.InstallationUuid;
import com.lorrebex.account.Account;
import com.lorrebex.metrics.MPWrapper;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

final class StartupAnalyticsTask implements Runnable {

	final AKapp app;

	StartupAnalyticsTask(AKapp app) {
		this.app = app;
	}

	@Override
	public final void run() {
		Account account = Account.create(app.getApplicationContext());
		// test for first launch
		SharedPreferences analyticsPref = app.getApplicationContext().getSharedPreferences(
		 "analytics_pref_key", Context.MODE_PRIVATE);
		// Only a run that finds the key absent writes it; commit writes synchronously, so any
		// later run sees the key and leaves firstLaunch false.
		if (!analyticsPref.contains("preferences_first_launch_timestamp")) {
			analyticsPref.edit().putLong("preferences_first_launch_timestamp",
			 System.currentTimeMillis()).commit();
			app.firstLaunch = true;
		}

		PackageManager pm = app.getPackageManager();
		JSONObject props = new JSONObject();

		// Stays "undefined" if the package lookup throws.
		String clientVersion = "undefined";
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(app.getPackageName(), 0);
			clientVersion = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {			
		}
		
		// A JSONException stops further properties from being added, but whatever was already put
		// is still sent below.
		try {
			// The UUID is stored in a file and reused, so it fixes the remainder and one
			// installation gets the same variation on every launch.
			switch (Math.abs(InstallationUuid.getInstallationUuid(
			 app.getApplicationContext()).hashCode()) % 3) {
			case 0:
				props.put("_Experiment: Registration Messaging",
				 "Variation: A, Carousel, Backup");
				break;
			case 1:
				props.put("_Experiment: Registration Messaging", "Variation: B, Backup");
				break;
			case 2:
				props.put("_Experiment: Registration Messaging",
				 "Variation: C, Access Anywhere");
				break;
			}
			// Each stored referrer name/value pair becomes its own top-level property.
			if(analyticsPref.contains("play_referrer_key")) {
				List<NameValuePair> utmParams = MPWrapper.parseUtmParams(analyticsPref.getString("play_referrer_key", ""));
				for(NameValuePair pair : utmParams) {
					props.put(pair.getName(), pair.getValue());					
				}
			}
			props.put("Client", "aknotepad");
			props.put("First Launch", app.firstLaunch);
			props.put("Account Level", account.accountLevel);
			props.put("Registered", account.isLoggedIn());
			props.put("Client Version", clientVersion);
			String size;
			// The mask keeps only the size bits; any size other than the four listed is reported
			// as undefined.
			switch (app.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				size = "small";
				break;
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				size = "normal";
				break;
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				size = "large";
				break;
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				size = "xlarge";
				break;
			default:
				size = "undefined";
			}
			props.put("Device Size", size);
			props.put("Market", "google");
		} catch (JSONException e) {
		}
		
		MPWrapper mpWrapper = MPWrapper.getInstance(app.getApplicationContext());
		mpWrapper.sendJson(props);
		if (app.firstLaunch) {
			mpWrapper.trackSampledEvent("AK First Launch");
			// queue event with null properties
			mpWrapper.queueEvent("AK First Launch", null);
		}
	}
}
