/*
 * Validates the change-password dialog on its positive button, then either reports a length error
 * through PreferenceAccount's handler or starts a save task with the password and confirmation.
 */
package com.cynotra.notepad.activity;

import android.content.DialogInterface;
import android.widget.EditText;

final class PasswordConfirmClickListener implements DialogInterface.OnClickListener {

	private final PreferenceAccount account;

	private final EditText passwordField;

	private final EditText confirmField;

	PasswordConfirmClickListener(final PreferenceAccount preferenceAccount, final EditText passwordView, final EditText confirmationView) {
		super();
		this.account = preferenceAccount;
		this.passwordField = passwordView;
		this.confirmField = confirmationView;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		final String password = this.passwordField.getText().toString().trim();
		final String confirm = this.confirmField.getText().toString().trim();
		// Both fields are cleared before validation, so they end up empty whichever branch runs.
		this.passwordField.setText("");
		this.confirmField.setText("");
		// validate fields, send error message if needed (10: too short, 11: too long)
		if (confirm.length() < 6) {
			// The length rule applies to the trimmed confirmation and its bounds are inclusive: 6
			// to 20 characters pass, e.g. 5 posts 10 and 21 posts 11.
			this.account.handler.sendEmptyMessage(10);
		} else if (confirm.length() > 20) {
			this.account.handler.sendEmptyMessage(11);
		} else {
			// change the user account
			PreferenceAccount.startAccountTask(this.account, null, null, password, confirm);
		}
	}
}
