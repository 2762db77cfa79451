// Stand-in for the Google Analytics tracker, an outside analytics service that is not to be had
// here. It keeps the calls it gets and sends nothing.
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	/** Each call kept, as "start:code", "page:/Path", "event:category/action/label/value" or "stop". */
	public final List<String> calls = new ArrayList<String>();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public synchronized void start(String accountId, int dispatchPeriod, Context context) {
		calls.add("start:" + accountId);
	}

	public void start(String accountId, Context context) {
		start(accountId, -1, context);
	}

	public synchronized void trackPageView(String page) {
		calls.add("page:" + page);
	}

	public synchronized void trackEvent(String category, String action, String label, int value) {
		calls.add("event:" + category + "/" + action + "/" + label + "/" + value);
	}

	public synchronized void stop() {
		calls.add("stop");
	}
}
