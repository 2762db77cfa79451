package com.lorrebex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.cynotra.notepad.provider.Notifications;
import com.lorrebex.server.NotesServerRule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
	private static final long DAY = NotificationReceiver.DEFAULT_NOTIFICATION_INTERVAL;

	@Rule
	public NotesServerRule server = new NotesServerRule();

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	@Test
	public void bootAndScheduleRequestSetAtLeastDailyCheck() {
		prefs.edit().putLong(NotificationReceiver.KEY_NOTIFICATION_INTERVAL, 1000).commit();
		for (String action : new String[] { NotificationReceiver.ACTION_SET_NOTIFICATION_SCHEDULE, Intent.ACTION_BOOT_COMPLETED }) {
			prefs.edit().remove(NotificationReceiver.KEY_NOTIFICATION_SCHEDULE_SET).commit();
			long now = System.currentTimeMillis();
			broadcast(action);
			assertTrue(prefs.getBoolean(NotificationReceiver.KEY_NOTIFICATION_SCHEDULE_SET, false));
			ScheduledAlarm check = null;
			for (ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
				if (NotificationReceiver.ACTION_CHECK_NOTIFICATIONS.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
					check = a;
				}
			}
			assertEquals(DAY, check.getIntervalMs());
			assertTrue(check.getTriggerAtMs() >= now && check.getTriggerAtMs() <= now + DAY + 1000);
		}
	}

	@Test
	public void checkStoresServerNoticesAndStateOnlyMovesForward() throws Exception {
		server.get().addNotice(notice("expired", -2 * DAY, -DAY), null, null);
		server.get().addNotice(notice("members", -DAY, DAY), true, null);
		server.get().addNotice(notice("current", -DAY, DAY), null, null);
		broadcast(NotificationReceiver.ACTION_CHECK_NOTIFICATIONS);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
		ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
		for (int i = 0; i < 400 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
			Thread.sleep(25);
		}
		assertEquals(2, new JSONArray(prefs.getString(CatchNotification.KEY_NOTIFICATION_BLOB, "[]")).length());
		CatchNotification active = CatchNotification.getActiveNotification(app);
		assertEquals("current", active.identifier);
		assertEquals("promo", active.analyticsId);

		CatchNotification.setNotificationState(app, active, 2, null, null);
		CatchNotification.setNotificationState(app, active, 1, null, null);
		Cursor c = app.getContentResolver().query(Notifications.CONTENT_URI, new String[] { "state" }, "identifier == ?", new String[] { "current" }, null);
		c.moveToFirst();
		assertEquals(2, c.getInt(0));
		c.close();
		assertNull(CatchNotification.getActiveNotification(app));

		shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		broadcast(NotificationReceiver.ACTION_CHECK_NOTIFICATIONS);
		assertNull(shadowOf(app).getNextStartedService());
	}

	private static JSONObject notice(String id, long start, long stop) throws Exception {
		SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		rfc3339.setTimeZone(TimeZone.getTimeZone("UTC"));
		long now = System.currentTimeMillis();
		return new JSONObject().put("id", id).put("message", "notice " + id).put("uri", "https://example.com/" + id)
				.put("start_at", rfc3339.format(new Date(now + start))).put("stop_at", rfc3339.format(new Date(now + stop)))
				.put("analytics", new JSONObject().put("id", "promo").put("properties", new JSONObject().put("plan", 1)));
	}

	private void broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
