/*
 * Follows a reminder from the note insert through InitializeRemindersService, the scheduled alarm
 * and the posted notification. The first notification uses the default settings: system
 * notification sound, green LED, a fixed vibration pattern and text cut to 50 characters. After
 * the ringtone, LED colour and vibration preferences change, the next notification follows them.
 * fire does the whole chain and also checks that tapping opens the note.
 */
package com.cynotra.notepad.receiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.cynotra.notepad.Notes;
import com.cynotra.notepad.service.InitializeRemindersService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AlarmHandlerTest {

	private final Application app = RuntimeEnvironment.getApplication();

	// schedules a reminder through the service and lets its alarm go off
	private Notification fire(String title, String text) throws Exception {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("note", text);
		Uri uri = app.getContentResolver().insert(Notes.CONTENT_URI, values);
		// The intent carries the note URI as data and a reminder one minute ahead, so the service
		// schedules it rather than refusing a past time.
		Intent set = new Intent("com.android.intent.action.SET_ALARM", uri, app, InitializeRemindersService.class)
				.putExtra("reminder_date", System.currentTimeMillis() + 60000)
				.putExtra("title", title).putExtra("note", text);
		Robolectric.buildService(InitializeRemindersService.class, set).create().startCommand(0, 1);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Sending the scheduled PendingIntent fires the alarm without waiting. Idling the main
		// looper then delivers its broadcast to the handler.
		alarms.getNextScheduledAlarm().operation.send();
		ShadowLooper.idleMainLooper();
		Notification n = null;
		// Picks the posted notification whose title matches; the last match wins. If none matches,
		// n stays null and the next line throws a NullPointerException.
		for (Notification posted : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications()) {
			if (title.equals(posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString())) {
				n = posted;
			}
		}
		assertEquals(uri, shadowOf(n.contentIntent).getSavedIntent().getData());
		assertEquals(Intent.ACTION_VIEW, shadowOf(n.contentIntent).getSavedIntent().getAction());
		return n;
	}

	@Test
	public void theReminderNotificationUsesTheRingtoneLedAndVibrationSettings() throws Exception {
		String text = "Bring the passport, the tickets and the charger for the camera";
		Notification n = fire("Trip", text);
		assertEquals("Reminder: Trip", n.tickerText.toString());
		// The 62-character text is cut to its first 50 characters, ending in "charger fo".
		assertEquals(text.substring(0, 50), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(Uri.parse("content://settings/system/notification_sound"), n.sound);
		// The default LED colour is opaque green, and the lights and auto-cancel flags are the
		// only flags set.
		assertEquals(0xff00ff00, n.ledARGB);
		assertArrayEquals(new long[] {100, 250, 100, 500}, n.vibrate);
		assertEquals(Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL, n.flags);

		// These values replace the defaults for every later notification. "magenta" maps to
		// 0xffff00ff, and with vibration off the pattern is null.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("ringtone_preference", "content://media/internal/audio/media/7")
				.putString("led_color_preference", "magenta")
				.putBoolean("vibrate_preference", false).commit();
		n = fire("Call", "short");
		assertEquals(Uri.parse("content://media/internal/audio/media/7"), n.sound);
		assertEquals(0xffff00ff, n.ledARGB);
		assertNull(n.vibrate);
		// Text shorter than 50 characters is shown unchanged.
		assertEquals("short", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}
}
