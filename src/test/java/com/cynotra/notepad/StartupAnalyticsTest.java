package com.cynotra.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupAnalyticsTest {

	@Test
	public void firstLaunchTimestampIsStoredOnce() throws Exception {
		AKapp app = (AKapp) RuntimeEnvironment.getApplication();
		SharedPreferences prefs = app.getSharedPreferences("analytics_pref_key", Context.MODE_PRIVATE);
		for (int i = 0; i < 50 && !prefs.contains("preferences_first_launch_timestamp"); i++) {
			Thread.sleep(100);
		}
		assertTrue(prefs.contains("preferences_first_launch_timestamp"));
		long first = prefs.getLong("preferences_first_launch_timestamp", 0);
		new StartupAnalyticsTask(app).run();
		assertEquals(first, prefs.getLong("preferences_first_launch_timestamp", 0));
	}
}
