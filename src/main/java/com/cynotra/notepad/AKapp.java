/*
 * On creation, hands MPWrapper a StartupAnalyticsTask bound to this application; that task sets
 * firstLaunch.
 */
package com.cynotra.notepad;

import android.app.Application;

import com.lorrebex.metrics.MPWrapper;

public class AKapp extends Application {

	boolean firstLaunch = false;

	@Override
	public void onCreate() {
		super.onCreate();
		MPWrapper.getInstance(getApplicationContext(), new StartupAnalyticsTask(this));
	}
}
