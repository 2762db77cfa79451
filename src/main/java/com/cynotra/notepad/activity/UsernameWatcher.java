/*
 * Marks the username field with the invalid-credential icon while its trimmed text fails
 * usernamePattern, and removes every compound drawable otherwise.
 */
package com.cynotra.notepad.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.cynotra.notepad.R;

final class UsernameWatcher implements TextWatcher {

	private final PreferenceAccount account;

	private final EditText field;

	UsernameWatcher(final PreferenceAccount preferenceAccount, final EditText usernameField) {
		super();
		this.account = preferenceAccount;
		this.field = usernameField;
	}

	@Override
	public final void afterTextChanged(final Editable s) {
		final String username = this.field.getText().toString().trim();
		// Empty text is exempt, so a blank field never shows the error; e.g. typing a failing name
		// shows cred_invalid, and deleting it back to nothing removes the icon.
		if (!this.account.usernamePattern.matcher(username).matches() && username.length() != 0) {
			this.field.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cred_invalid, 0);
		} else {
			this.field.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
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
