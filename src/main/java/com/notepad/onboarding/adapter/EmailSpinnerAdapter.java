package com.notepad.onboarding.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The email addresses of the device's accounts for the sign-in form's spinner; the last entry
 * stands for typing another address.
 */
public final class EmailSpinnerAdapter extends ArrayAdapter<String> {

	public EmailSpinnerAdapter(final Context context, final List<String> emails) {
		super(context, android.R.layout.simple_spinner_item, emails);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
}
