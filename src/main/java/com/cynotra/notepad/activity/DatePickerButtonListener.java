/*
 * Opens the date dialog of the DateTimePicker it holds whenever the view it listens to is clicked.
 */
package com.cynotra.notepad.activity;

import android.view.View;

final class DatePickerButtonListener implements View.OnClickListener {
	final DateTimePicker picker;

	DatePickerButtonListener(DateTimePicker picker) {
		this.picker = picker;
	}

	@Override
	public final void onClick(View v) {
		picker.showDialog(DateTimePicker.DATE_DIALOG_ID);
	}
}
