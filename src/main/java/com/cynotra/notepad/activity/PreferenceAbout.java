/*
 * About screen loaded from the about preferences resource, with its page view tracked from
 * onCreate until the tracker stops in onDestroy. Clicking the about, privacy or terms entry opens
 * the matching web page with a VIEW intent and reports the click as handled. Any other entry, one
 * with no key included, goes to the default handling.
 */
package com.cynotra.notepad.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.cynotra.notepad.R;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * The about page.
 */
public class PreferenceAbout extends PreferenceActivity {
	
	 /** Google Analytics Tracker */
    private GoogleAnalyticsTracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start(getString(R.string.google_analytics_code), 30, this);
		tracker.trackPageView("/PreferenceAbout");

		addPreferencesFromResource(R.xml.preferences_about);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (tracker != null) {
			tracker.stop();
		}
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// returnStatus stays true for the three handled keys and otherwise takes the default
		// handler's answer.
		boolean returnStatus = true;
		String key = preference.getKey();

		if ("about_about".equals(key)) {
			startActivity(new Intent(Intent.ACTION_VIEW , Uri.parse("https://notes.example")));
		} else if ("about_privacy".equals(key)) {
			startActivity(new Intent(Intent.ACTION_VIEW , Uri.parse("https://notes.example/privacy")));
		} else if ("about_tos".equals(key)) {
			startActivity(new Intent(Intent.ACTION_VIEW , Uri.parse("https://notes.example/terms")));
		} else {
			returnStatus = super.onPreferenceTreeClick(preferenceScreen, preference);
		}

		return returnStatus;
	}
	
}
