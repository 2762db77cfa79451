package com.cynotra.notepad.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cynotra.notepad.service.InitializeRemindersService;
import com.lorrebex.sync.SyncService;

/**
 * SyncHandler class: Receives alarm broadcasts and initiates the synchronization service.
 */
public class SyncHandler extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// read the sync preferences
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Reminder alarms do not survive a reboot either; they are rescheduled whether sync is on or not.
		if (intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			context.startService(new Intent(context, InitializeRemindersService.class));
		}
		// Sync counts as enabled when the preference has never been set.
		if (context != null && intent != null && sp.getBoolean("sync_enable_preference", true)) {
			// if the intent is for sync
            if ("com.cynotra.intent.action.AUTO_SYNC".equals(intent.getAction())) {
            	Log.i("AKCatchSync", "initiating scheduled sync");
                Intent syncService = new Intent(context, SyncService.class);
                syncService.setAction("com.cynotra.intent.action.SYNC_SCHEDULED");
                // The sync work itself runs in SyncService; this receiver only starts it with the
                // scheduled action.
                context.startService(syncService);
            }
            
            // if phone rebooted, or the sync interval changed in the settings, reset all triggers
            else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
            		|| "com.cynotra.intent.action.SET_SYNC_SCHEDULE".equals(intent.getAction())) {
            	// reset "syncing" to false after a reboot
            	if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            		sp.edit().putBoolean("sync_service_syncing", false).commit();
            	}
            	
            	// setup the alarm
        		long frequency = Long.parseLong(PreferenceManager.getDefaultSharedPreferences(context).getString("noteprefs_sync_interval", "0"));
            	// Alarms do not survive a reboot, so the repeating sync alarm is set again here.
            	// The interval is read as milliseconds; the default "0" cancels the alarm, and a
            	// non-numeric value makes parseLong throw.
            	AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            	
                Intent i = new Intent(context, SyncHandler.class);
                i.setAction("com.cynotra.intent.action.AUTO_SYNC");
                // FLAG_CANCEL_CURRENT replaces any earlier pending intent for this action, so
                // repeated boots and interval changes do not stack alarms.
                PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

                // if the user selected to not synchronize at all, don't
            	if (frequency > 0) {
            		// The first sync fires one interval from now, then repeats at that interval.
            		// The timing is inexact, so the system may shift it to batch alarms.
            		am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + frequency, frequency, pi);
                } else {
                	am.cancel(pi);
                }
            }
        }
	}
}
