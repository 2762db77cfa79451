package com.cynotra.notepad.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.lorrebex.sync.SyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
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
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
		assertEquals("com.cynotra.intent.action.SYNC_SCHEDULED", started.getAction());

		prefs.edit().putBoolean("sync_enable_preference", false).commit();
		broadcast("com.cynotra.intent.action.AUTO_SYNC");
		assertNull(shadowOf(app).getNextStartedService());

		prefs.edit().putBoolean("sync_enable_preference", true).putBoolean("sync_service_syncing", true)
				.putString("noteprefs_sync_interval", "3600000").commit();
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		assertFalse(prefs.getBoolean("sync_service_syncing", true));
		ScheduledAlarm alarm = null;
		for (ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			if ("com.cynotra.intent.action.AUTO_SYNC".equals(shadowOf(a.operation).getSavedIntent().getAction())) {
				alarm = a;
			}
		}
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(3600000, alarm.getIntervalMs());
	}

	private void broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
