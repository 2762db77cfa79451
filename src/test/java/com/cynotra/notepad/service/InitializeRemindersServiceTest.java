/*
 * Runs InitializeRemindersService in its two modes. Given a SET_ALARM intent with a past time, it
 * shows the failure toast, schedules nothing and leaves the note's stored reminder at 0. Started
 * without an action, it rescans the notes and schedules one alarm per future reminder, each
 * carrying the note URI and title, with no toast. Reminders in the past or equal to 0 are skipped.
 */
package com.cynotra.notepad.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.cynotra.notepad.Notes;
import com.cynotra.notepad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InitializeRemindersServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The shadow of the application's alarm manager, read by both tests to see what the service
	 * scheduled.
	 */
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	/**
	 * Stores the reminder time in the note's reminder_date column; 0 is used for a note with no
	 * reminder.
	 */
	private Uri note(String title, long reminder) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("note", title + " text");
		values.put("reminder_date", reminder);
		return app.getContentResolver().insert(Notes.CONTENT_URI, values);
	}

	private long storedReminder(Uri uri) {
		Cursor c = app.getContentResolver().query(uri, new String[] { "reminder_date" }, null, null, null);
		c.moveToFirst();
		long date = c.getLong(0);
		c.close();
		return date;
	}

	@Test
	public void aPastTimeIsRefusedWithItsMessage() {
		Uri uri = note("Late", 0);
		// One minute in the past, so the service must refuse it.
		long past = System.currentTimeMillis() - 60000;
		Intent set = new Intent("com.android.intent.action.SET_ALARM", uri, app, InitializeRemindersService.class)
				.putExtra("reminder_date", past).putExtra("title", "Late");
		Robolectric.buildService(InitializeRemindersService.class, set).create().startCommand(0, 1);
		assertEquals(app.getString(R.string.message_reminder_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(0, alarms.getScheduledAlarms().size());
		// The refused time is never written, so the column keeps the 0 the note was inserted with.
		assertEquals(0, storedReminder(uri));
	}

	@Test
	public void aRescanSchedulesEveryFutureReminderAgain() throws Exception {
		long soon = System.currentTimeMillis() + 3600000;
		long later = soon + 86400000;
		Uri first = note("Soon", soon);
		note("Over", System.currentTimeMillis() - 3600000);
		Uri second = note("Later", later);
		note("None", 0);

		// A plain intent with no SET_ALARM action makes the service rescan all notes.
		Robolectric.buildService(InitializeRemindersService.class,
				new Intent(app, InitializeRemindersService.class)).create().startCommand(0, 1);
		// Polls up to 100 times at 50 ms for the two alarms. The extra 200 ms sleep gives the past
		// or empty reminders time to be wrongly scheduled, so a third alarm would be caught.
		for (int i = 0; i < 100 && alarms.getScheduledAlarms().size() < 2; i++) {
			Thread.sleep(50);
		}
		Thread.sleep(200);
		assertEquals(2, alarms.getScheduledAlarms().size());
		// Each call removes and returns one scheduled alarm; the asserts expect the sooner one
		// first.
		ShadowAlarmManager.ScheduledAlarm a = alarms.getNextScheduledAlarm();
		ShadowAlarmManager.ScheduledAlarm b = alarms.getNextScheduledAlarm();
		assertEquals(soon, a.triggerAtTime);
		assertEquals(later, b.triggerAtTime);
		// The alarm's intent carries the note URI as data and the note title as an extra.
		Intent fired = shadowOf(a.operation).getSavedIntent();
		assertEquals(first, fired.getData());
		assertEquals("Soon", fired.getCharSequenceExtra("title").toString());
		assertEquals(second, shadowOf(b.operation).getSavedIntent().getData());
		assertEquals(0, ShadowToast.shownToastCount());
	}
}
