/*
 * Shows the valid-credential icon at the right end of the password field while its trimmed length
 * is between 6 and 20 inclusive, and removes every compound drawable otherwise.
 */
package com.cynotra.notepad.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.cynotra.notepad.R;

final class PasswordLengthWatcher implements TextWatcher {

	private final PreferenceAccount account;

	private final EditText field;

	PasswordLengthWatcher(final PreferenceAccount preferenceAccount, final EditText passwordField) {
		super();
		this.account = preferenceAccount;
		this.field = passwordField;
	}

	@Override
	public final void afterTextChanged(final Editable s) {
		final int length = s.toString().trim().length();
		// Checked after each edit, e.g. "  abcdef " trims to 6 characters and gets the icon, while
		// an empty field or 21 characters clears it; passing 0 for a slot removes that drawable.
		if (length < 6 || length > 20) {
			this.field.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		} else {
			this.field.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cred_valid, 0);
		}
	}

	@Override
	public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
		// do nothing
	}

	@Override
	public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
		// do nothing
	}
}
