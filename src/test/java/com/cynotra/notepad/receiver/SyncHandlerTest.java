/*
 * Sends broadcasts and checks what the receivers start or schedule. AUTO_SYNC starts the sync
 * service with the scheduled-sync action, and starts nothing once sync is disabled. With sync
 * enabled, boot resets the syncing flag and schedules a repeating AUTO_SYNC alarm at the stored
 * interval. With sync off, boot still starts InitializeRemindersService, which schedules one
 * AlarmHandler alarm per future reminder.
 */
package com.cynotra.notepad.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.cynotra.notepad.Notes;
import com.cynotra.notepad.service.InitializeRemindersService;
import com.lorrebex.sync.SyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class SyncHandlerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	@Test
	public void autoSyncStartsScheduledSyncAndBootSetsTheAlarm() {
		broadcast("com.cynotra.intent.action.AUTO_SYNC");
		// getNextStartedService takes the start off Robolectric's queue. That is why a null after
		// the second broadcast means that broadcast started nothing.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
		assertEquals("com.cynotra.intent.action.SYNC_SCHEDULED", started.getAction());

		prefs.edit().putBoolean("sync_enable_preference", false).commit();
		broadcast("com.cynotra.intent.action.AUTO_SYNC");
		assertNull(shadowOf(app).getNextStartedService());

		// The syncing flag is set true first so the assertion can show that boot clears it. The
		// interval is stored as a string of milliseconds, here one hour.
		prefs.edit().putBoolean("sync_enable_preference", true).putBoolean("sync_service_syncing", true)
				.putString("noteprefs_sync_interval", "3600000").commit();
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		assertFalse(prefs.getBoolean("sync_service_syncing", true));
		ScheduledAlarm alarm = null;
		// Picks out the alarm whose PendingIntent carries the AUTO_SYNC action, since reminder
		// alarms may be scheduled alongside it.
		for (ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			if ("com.cynotra.intent.action.AUTO_SYNC".equals(shadowOf(a.operation).getSavedIntent().getAction())) {
				alarm = a;
			}
		}
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(3600000, alarm.getIntervalMs());
	}

	@Test
	public void bootSchedulesTheRemindersAgainWithSyncOff() throws Exception {
		prefs.edit().putBoolean("sync_enable_preference", false).commit();
		// Two reminders, one hour and one day ahead, both in the future so both should be
		// scheduled.
		for (long when : new long[] { System.currentTimeMillis() + 3600000, System.currentTimeMillis() + 86400000 }) {
			ContentValues values = new ContentValues();
			values.put("title", "at " + when);
			values.put("reminder_date", when);
			app.getContentResolver().insert(Notes.CONTENT_URI, values);
		}
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(InitializeRemindersService.class.getName(), started.getComponent().getClassName());
		// The started intent is only recorded, so the service is built and started by hand with
		// it.
		Robolectric.buildService(InitializeRemindersService.class, started).create().startCommand(0, 1);
		// The alarms appear without the looper being idled, so the test polls up to 100 times at
		// 50 ms until both are there.
		for (int i = 0; i < 100 && reminders() < 2; i++) {
			Thread.sleep(50);
		}
		assertEquals(2, reminders());
	}

	/**
	 * Counts only the scheduled alarms whose PendingIntent targets AlarmHandler, leaving out any
	 * sync alarm.
	 */
	private long reminders() {
		return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream().filter(
				a -> AlarmHandler.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())).count();
	}

	private void broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		// Idling the main looper delivers the broadcast to its receivers before the caller checks
		// the results.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
