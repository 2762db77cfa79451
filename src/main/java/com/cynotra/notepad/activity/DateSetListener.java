/*
 * Copies the date picked in the dialog into the DateTimePicker's fields, then redraws.
 */
package com.cynotra.notepad.activity;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

final class DateSetListener implements DatePickerDialog.OnDateSetListener {
	final DateTimePicker picker;

	DateSetListener(DateTimePicker picker) {
		this.picker = picker;
	}

	@Override
	public final void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		picker.year = year;
		// monthOfYear stays 0-based, as DatePickerDialog reports it.
		picker.month = monthOfYear;
		picker.day = dayOfMonth;
		picker.updateDisplay();
	}
}
