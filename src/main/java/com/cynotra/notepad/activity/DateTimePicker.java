/*
 * Lets the user choose a date and time and hands it back as epoch milliseconds. The fields year to
 * minute are the one shared state: onCreate seeds them a minute ahead of now and the picker
 * dialogs start from them. getSelectedTimeMillis turns them into the value that updateDisplay
 * shows and that setAlarmResult returns as RESULT_OK in the alarm extra.
 */
package com.cynotra.notepad.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.cynotra.notepad.R;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.Calendar;

public class DateTimePicker extends Activity {

	// dialogs
	static final int TIME_DIALOG_ID = 0;
	/**
	 * IDs matched by both onCreateDialog and onPrepareDialog.
	 */
	static final int DATE_DIALOG_ID = 1;

	private TextView dateDisplay;

	private DatePickerDialog.OnDateSetListener dateSetListener =
	 new DateSetListener(this);

	private TimePickerDialog.OnTimeSetListener timeSetListener =
	 new TimeSetListener(this);

	/**
	 * Calendar units: month is zero-based (0 = January) and hour runs 0 to 23.
	 */
	int year;
	int month;
	int day;
	int hour;
	int minute;
	private GoogleAnalyticsTracker tracker;

	// returns the selected time to the caller as the "alarm" extra
	static void setAlarmResult(DateTimePicker picker) {
		Intent intent = new Intent();
		intent.putExtra("alarm", picker.getSelectedTimeMillis());
		picker.setResult(RESULT_OK, intent);
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start(getString(R.string.google_analytics_code), 30, this);
		tracker.trackPageView("/DateTimePicker");
		
		setContentView(R.layout.dialog_add_alarm);
		setTitle(R.string.dialog_title_datepicker);
		
		WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay(); 
		int width = display.getWidth();
		WindowManager.LayoutParams lp= getWindow().getAttributes();
		// Makes the window nearly full width, e.g. 474 pixels wide on a 480-pixel display.
		lp.width = width - 6;
		getWindow().setAttributes(lp);
		
		// get the current date
		final Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());

		dateDisplay = (TextView) findViewById(R.id.dateDisplay);

		final Button pickDate = (Button) findViewById(R.id.pickDate);
		pickDate.setOnClickListener(new DatePickerButtonListener(this));

		final Button pickTime = (Button) findViewById(R.id.pickTime);
		pickTime.setOnClickListener(new TimePickerButtonListener(this));

		final Button accept = (Button) findViewById(R.id.btnOk);
		accept.setOnClickListener(new DateTimePickerDoneListener(this));

		// add a minute to the default time
		c.add(Calendar.MINUTE, 1);
		// Calendar.add carries over, so at 23:59:30 the default becomes 00:00 of the next day, and
		// on the last day of a year it moves into the next year.
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);
		hour = c.get(Calendar.HOUR_OF_DAY);
		minute = c.get(Calendar.MINUTE);

		updateDisplay();
	}

	final long getSelectedTimeMillis() {
		// Seconds and milliseconds are cleared, so the result falls on the whole minute picked.
		Calendar cal = Calendar.getInstance();
		// Uses the default time zone, so hour 9 and minute 5 give 09:05 local time.
		cal.set(year, month, day, hour, minute, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
		case TIME_DIALOG_ID:
			// The clock uses 24-hour or 12-hour mode to match the device setting.
			return new TimePickerDialog(this, timeSetListener, hour, minute,
					android.text.format.DateFormat.is24HourFormat(this));
		case DATE_DIALOG_ID:
			return new DatePickerDialog(this, dateSetListener, year, month, day);
		}
		// Any other id gets no dialog.
		return null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		
		// Managed dialogs are created once and reused, so this refreshes them from the fields each
		// time they open; without it a reopened picker would show its first values.
		switch (id) {
		
		case TIME_DIALOG_ID: {
			((TimePickerDialog) dialog).updateTime(hour, minute);
			break;
		}

		case DATE_DIALOG_ID:
			((DatePickerDialog) dialog).updateDate(year, month, day);
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (tracker != null) tracker.stop();
	}

	// updates the date and time in the TextView
	final void updateDisplay() {
		// Formats in the default locale's short styles, with the date on one line and the time
		// below it.
		long selectedTime = getSelectedTimeMillis();
		dateDisplay.setText(
		 java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT)
		 .format(selectedTime) + "\n" +
		 java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT)
		 .format(selectedTime));
	}
}
