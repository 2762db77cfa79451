/*
 * Schedules and triggers periodic notification checks. A boot-completed or schedule-setting
 * broadcast registers a repeating wakeup alarm whose pending intent sends the check action back to
 * this receiver, then flags the schedule as set in the default preferences. Each check broadcast
 * starts NotificationService when a network is active.
 */
package com.lorrebex.api;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import java.util.Random;

public class NotificationReceiver extends BroadcastReceiver {
	/**
	 * One day in milliseconds (86,400,000); also the smallest interval the scheduler accepts.
	 */
	public static final long DEFAULT_NOTIFICATION_INTERVAL = 1000 * 60 * 60 * 24;
	
	// recurring action for checking notifications according to some schedule
	public static final String ACTION_CHECK_NOTIFICATIONS = 
			"com.cynotra.intent.action.CHECK_NOTIFICATIONS";
	
	// special action just for setting up the check notifications action; the
	// pursuant option can be retrieved from the preferences
	public static final String ACTION_SET_NOTIFICATION_SCHEDULE = 
			"com.cynotra.intent.action.SET_NOTIFICATION_SCHEDULE";
	
	public static final String KEY_NOTIFICATION_SCHEDULE_SET = 
			"com.cynotra.notes.receiver.NotificationReceiver.KEY_NOTIFICATION_SCHEDULE_SET";
	
	public static final String KEY_NOTIFICATION_INTERVAL = 
			"com.cynotra.notes.receiver.NotificationReceiver.KEY_NOTIFICATION_INTERVAL";

	@Override
	public void onReceive(Context context, Intent intent) {		
		if(context != null && intent != null) {		
			final ConnectivityManager manager = 
					(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			
			// With no active network this tick is skipped; the repeating alarm tries again at its
			// next firing.
			if(ACTION_CHECK_NOTIFICATIONS.equals(intent.getAction()) &&
					manager != null && manager.getActiveNetworkInfo() != null) {
				// a network is available, start the notification service
				context.startService(new Intent(context, NotificationService.class));
			}
			
			if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) || 
					ACTION_SET_NOTIFICATION_SCHEDULE.equals(intent.getAction())) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				Intent service = new Intent(ACTION_CHECK_NOTIFICATIONS, null, 
											context, NotificationReceiver.class);
				// Request id 0 and FLAG_CANCEL_CURRENT make each rescheduling cancel and replace
				// the earlier pending intent for this action.
				PendingIntent pending = PendingIntent.getBroadcast
						(context, 0 /* requestId */, service, PendingIntent.FLAG_CANCEL_CURRENT);
				
				long interval = prefs.getLong(KEY_NOTIFICATION_INTERVAL, 
						DEFAULT_NOTIFICATION_INTERVAL);
				
				// A stored interval below one day is raised to it, e.g. 3,600,000 ms (one hour)
				// becomes 86,400,000.
				if(interval < DEFAULT_NOTIFICATION_INTERVAL) {
					interval = DEFAULT_NOTIFICATION_INTERVAL;
				}
				
				// Random first delay in [0, interval): nextFloat 0.25 with a one-day interval
				// fires first about 6 hours from now.
				long start = System.currentTimeMillis() + 
						(long)(new Random().nextFloat() * interval);
				
				AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, start, interval, pending);
				
				prefs.edit().putBoolean(KEY_NOTIFICATION_SCHEDULE_SET, true)
						.commit();
			}
		}
	}
}
