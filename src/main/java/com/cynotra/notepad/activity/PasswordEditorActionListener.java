/*
 * Submits the change-password dialog from the keyboard's Go action and applies the same inclusive
 * 6-to-20 rule to the trimmed confirmation as PasswordConfirmClickListener.
 */
package com.cynotra.notepad.activity;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

final class PasswordEditorActionListener implements TextView.OnEditorActionListener {

	private final PreferenceAccount account;

	private final EditText passwordField;

	private final EditText confirmField;

	PasswordEditorActionListener(final PreferenceAccount preferenceAccount, final EditText passwordView, final EditText confirmationView) {
		super();
		this.account = preferenceAccount;
		this.passwordField = passwordView;
		this.confirmField = confirmationView;
	}

	@Override
	public final boolean onEditorAction(final TextView textView, final int actionId, final KeyEvent event) {
		switch (actionId) {
			case EditorInfo.IME_ACTION_GO: {
				// Both texts are read before the fields are cleared; reversing these steps would
				// submit empty strings.
				final String password = this.passwordField.getText().toString().trim();
				final String confirm = this.confirmField.getText().toString().trim();
				this.passwordField.setText("");
				this.confirmField.setText("");
				// The dialog is dismissed before validation, so a length error appears as a toast
				// after the dialog has closed.
				if (this.account.passwordDialog != null) {
					this.account.passwordDialog.dismiss();
				}
				// 10: too short, 11: too long
				if (confirm.length() < 6) {
					this.account.handler.sendEmptyMessage(10);
				} else if (confirm.length() > 20) {
					this.account.handler.sendEmptyMessage(11);
				} else {
					PreferenceAccount.startAccountTask(this.account, null, null, password, confirm);
				}
				break;
			}
		}
		// Returning false leaves the action unconsumed, so default editor handling still runs.
		return false;
	}
}
