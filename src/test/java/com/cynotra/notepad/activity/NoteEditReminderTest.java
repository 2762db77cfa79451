/*
 * Drives the note editor's reminder flows under Robolectric and checks each one end to end. A
 * choice in the reminder dialog, or a result from the date-time picker, makes the editor start the
 * reminder service; the test then runs that service by hand and asserts the scheduled alarm, the
 * stored reminder_date column and the toast. The cancel and delete tests first plant a reminder
 * and its alarm with noteWithReminder. They then check that the menu's cancel entry, or a
 * confirmed delete, leads to a CANCEL_ALARM start that clears the alarms. Notes, the editor
 * controller and menu handling come from NoteEditTest's static helpers.
 */
package com.cynotra.notepad.activity;

import static com.cynotra.notepad.activity.NoteEditTest.menu;
import static com.cynotra.notepad.activity.NoteEditTest.note;
import static com.cynotra.notepad.activity.NoteEditTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;

import com.cynotra.notepad.R;
import com.cynotra.notepad.service.InitializeRemindersService;

import java.text.DateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NoteEditReminderTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Robolectric's alarm manager shadow records what the service schedules, so the tests read
	 * alarms back from it rather than from the system.
	 */
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	// runs the reminder service with the intent the editor started
	static Intent runReminderService() {
		// Robolectric does not run started services by itself, so the intent is taken off the
		// application's queue of started services; each call consumes one start, and if none was
		// queued, getComponent on the null intent throws.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(InitializeRemindersService.class.getName(), intent.getComponent().getClassName());
		// Hands the intent to the service's onStartCommand with flags 0 and start id 1; the
		// assertions that follow rely on the alarm and the column being set once this returns.
		Robolectric.buildService(InitializeRemindersService.class, intent).create().startCommand(0, 1);
		return intent;
	}

	/**
	 * Reads the reminder_date column of one note; the row must exist, because the result of
	 * moveToFirst is not checked.
	 */
	private long storedReminder(Uri uri) {
		Cursor c = app.getContentResolver().query(uri, new String[] { "reminder_date" }, null, null, null);
		c.moveToFirst();
		long date = c.getLong(0);
		c.close();
		return date;
	}

	/**
	 * Opens the reminder entry (menu item 4), which shows a single-choice list; the option index
	 * picks an entry, OK confirms it, and idling the main looper lets anything the click posted
	 * run before the caller asserts.
	 */
	private void chooseInReminderDialog(NoteEdit editor, int option) {
		menu(editor, 4);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(option);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void anIntervalReminderIsShownScheduledAndStored() {
		Uri uri = note("Dentist", "call", -1, "-1");
		NoteEdit editor = open(Intent.ACTION_EDIT, uri).get();
		// Taken before the click so the scheduled time can be bounded from both sides.
		long before = System.currentTimeMillis();
		chooseInReminderDialog(editor, 1);
		View shown = editor.findViewById(R.id.note_titlebar_reminder);
		assertEquals(View.VISIBLE, shown.getVisibility());

		Intent set = runReminderService();
		assertEquals("com.android.intent.action.SET_ALARM", set.getAction());
		long when = set.getLongExtra("reminder_date", 0);
		// Option 1 is a 15-minute interval, and 15 * 60000 = 900000 ms, so the time must lie
		// between before + 900000 and now + 900000; the range allows for the milliseconds the
		// dialog and the service took.
		assertTrue(when >= before + 15 * 60000 && when <= System.currentTimeMillis() + 15 * 60000);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(when, alarm.triggerAtTime);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// The same time must appear in the alarm, in the note row, and in the toast formatted as a
		// medium date plus a short time.
		assertEquals(when, storedReminder(uri));
		assertEquals(String.format(app.getString(R.string.message_reminder_set),
				DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(when)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aReminderPickedWithTheDateTimePickerComesBackAsTheAlarm() {
		Uri uri = note("Trip", "pack", -1, "-1");
		NoteEdit editor = open(Intent.ACTION_EDIT, uri).get();
		// Option 5 schedules nothing itself; it launches the picker for a result with request code
		// 0.
		chooseInReminderDialog(editor, 5);
		ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals("com.android.intent.action.PICK_DATE_TIME", pick.intent.getAction());
		assertEquals(0, pick.requestCode);

		// Using next year keeps the chosen moment in the future whatever today's date is.
		int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
		DateTimePicker picker = Robolectric.buildActivity(DateTimePicker.class, pick.intent).setup().get();
		picker.findViewById(R.id.pickDate).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(year, Calendar.MARCH, 14);
		date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		picker.findViewById(R.id.pickTime).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(9, 45);
		time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		picker.findViewById(R.id.btnOk).performClick();
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Intent result = shadowOf(picker).getResultIntent();
		long chosen = result.getLongExtra("alarm", 0);
		Calendar expected = Calendar.getInstance();
		expected.set(year, Calendar.MARCH, 14, 9, 45);
		// Calendar.set leaves the current seconds and milliseconds in place, so both times are
		// compared in whole minutes by dividing by 60000.
		assertEquals(expected.getTimeInMillis() / 60000, chosen / 60000);

		// Feeding the picker's result back to the editor is what triggers the reminder service
		// start that is consumed next.
		shadowOf(editor).callOnActivityResult(pick.requestCode, Activity.RESULT_OK, result);
		runReminderService();
		assertEquals(chosen, alarms.getNextScheduledAlarm().triggerAtTime);
		assertEquals(chosen, storedReminder(uri));
	}

	/**
	 * Sets up the precondition for the cancel tests: a note whose row already holds the reminder
	 * and whose alarm is already scheduled, done by running the service directly with a SET_ALARM
	 * intent; exactly one alarm must exist afterwards.
	 */
	private Uri noteWithReminder(long when) {
		Uri uri = note("Meeting", "agenda", -1, "-1");
		ContentValues values = new ContentValues();
		values.put("reminder_date", when);
		app.getContentResolver().update(uri, values, null, null);
		Intent schedule = new Intent("com.android.intent.action.SET_ALARM", uri, app, InitializeRemindersService.class)
				.putExtra("reminder_date", when).putExtra("title", "Meeting");
		Robolectric.buildService(InitializeRemindersService.class, schedule).create().startCommand(0, 1);
		assertEquals(1, alarms.getScheduledAlarms().size());
		return uri;
	}

	@Test
	public void aSetReminderIsCanceledFromTheMenu() {
		// One hour ahead, so the reminder is still pending when the editor opens and shows its
		// mark.
		long when = System.currentTimeMillis() + 3600000;
		Uri uri = noteWithReminder(when);
		NoteEdit editor = open(Intent.ACTION_EDIT, uri).get();
		assertEquals(View.VISIBLE, editor.findViewById(R.id.note_titlebar_reminder).getVisibility());
		// Building the menu with pick 0 selects nothing; with a reminder set, item 4 is titled for
		// cancelling rather than setting.
		assertEquals(app.getString(R.string.menu_cancel_alarm), menu(editor, 0).findItem(4).getTitle().toString());
		// In this state item 4 cancels at once, with no dialog to confirm.
		menu(editor, 4);
		assertEquals(app.getString(R.string.message_reminder_canceled), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, editor.findViewById(R.id.note_titlebar_reminder).getVisibility());
		assertEquals("com.android.intent.action.CANCEL_ALARM", runReminderService().getAction());
		assertEquals(0, alarms.getScheduledAlarms().size());
		assertEquals(0, storedReminder(uri));
	}

	@Test
	public void aCanceledDeleteKeepsTheReminderAndAConfirmedOneCancelsIt() {
		long when = System.currentTimeMillis() + 3600000;
		Uri uri = noteWithReminder(when);
		NoteEdit editor = open(Intent.ACTION_EDIT, uri).get();
		menu(editor, 2);
		// Cancelling the delete confirmation must start no service at all, leaving the mark, the
		// row value and the alarm untouched.
		NoteListActivityTest.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(View.VISIBLE, editor.findViewById(R.id.note_titlebar_reminder).getVisibility());
		assertEquals(when, storedReminder(uri));

		menu(editor, 2);
		// Confirming deletes the note and starts the service with CANCEL_ALARM, which empties the
		// scheduled alarms.
		NoteListActivityTest.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("com.android.intent.action.CANCEL_ALARM", runReminderService().getAction());
		assertEquals(0, alarms.getScheduledAlarms().size());
	}
}
