/*
 * Done sets the picker's alarm result, then closes it.
 */
package com.cynotra.notepad.activity;

import android.view.View;

final class DateTimePickerDoneListener implements View.OnClickListener {
	final DateTimePicker picker;

	DateTimePickerDoneListener(DateTimePicker picker) {
		this.picker = picker;
	}

	@Override
	public final void onClick(View v) {
		// Set before finish, so the caller gets it.
		DateTimePicker.setAlarmResult(picker);
		picker.finish();
	}
}
