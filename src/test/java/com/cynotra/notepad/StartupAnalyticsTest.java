/*
 * Checks the startup analytics. The app's first start sends "AK First Launch" with Client
 * "aknotepad" and First Launch "true", and stores a positive first-launch timestamp. A later run
 * of StartupAnalyticsTask keeps that timestamp and turns the stored install referrer into
 * properties that are added to later events. Sent events are read back from the events list of
 * MPMetrics.
 */
package com.cynotra.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorrebex.metrics.MPWrapper;
import com.mixpanel.android.mpmetrics.MPMetrics;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartupAnalyticsTest {

	@Test
	public void theFirstLaunchIsRecordedOnceAndReported() throws Exception {
		AKapp app = (AKapp) RuntimeEnvironment.getApplication();
		SharedPreferences prefs = app.getSharedPreferences("analytics_pref_key", Context.MODE_PRIVATE);
		MPWrapper wrapper = MPWrapper.getInstance(app);
		MPMetrics metrics = MPMetrics.getInstance(app, null);
		Map<String, String> firstLaunch = null;
		// Polls up to 50 times at 100 ms, about 5 s, and flushes each time, because a queued event
		// reaches MPMetrics only when flush runs.
		for (int i = 0; i < 50 && firstLaunch == null; i++) {
			Thread.sleep(100);
			wrapper.flush();
			for (Map.Entry<String, Map<String, String>> event : metrics.events) {
				if (event.getKey().equals("AK First Launch")) {
					firstLaunch = event.getValue();
				}
			}
		}
		assertEquals("aknotepad", firstLaunch.get("Client"));
		assertEquals("true", firstLaunch.get("First Launch"));
		long first = prefs.getLong("preferences_first_launch_timestamp", 0);
		assertTrue(first > 0);

		// a later start keeps the timestamp and passes the install referrer on
		prefs.edit().putString("play_referrer_key", "utm_source=store&utm_medium=banner%20ad").commit();
		// run is called directly on the test thread, so its effects can be checked on the next
		// line.
		new StartupAnalyticsTask(app).run();
		assertEquals(first, prefs.getLong("preferences_first_launch_timestamp", 0));
		// The probe carries no properties of its own, so any utm values on it must come from the
		// super properties set through sendJson. URL decoding turns "banner%20ad" into "banner
		// ad".
		wrapper.trackEvent("probe", null);
		Map<String, String> props = metrics.events.get(metrics.events.size() - 1).getValue();
		assertEquals("banner ad", props.get("utm_medium"));
		assertEquals("store", props.get("utm_source"));
	}
}
