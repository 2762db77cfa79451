/*
 * Copies the time chosen in the dialog into DateTimePicker's hour and minute, then calls
 * updateDisplay so the picker reflects them.
 */
package com.cynotra.notepad.activity;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

final class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
	final DateTimePicker picker;

	TimeSetListener(DateTimePicker picker) {
		this.picker = picker;
	}

	@Override
	public final void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		picker.hour = hourOfDay;
		picker.minute = minute;
		picker.updateDisplay();
	}
}
