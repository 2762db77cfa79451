/*
 * Click handler that asks DateTimePicker to show its time dialog; which view was clicked is not
 * checked.
 */
package com.cynotra.notepad.activity;

import android.view.View;

final class TimePickerButtonListener implements View.OnClickListener {
	final DateTimePicker picker;

	TimePickerButtonListener(DateTimePicker picker) {
		this.picker = picker;
	}

	@Override
	public final void onClick(View v) {
		picker.showDialog(DateTimePicker.TIME_DIALOG_ID);
	}
}
