/*
 * Empties the password and confirmation fields when the change-password dialog is cancelled, so
 * cancelled input does not stay in the views.
 */
package com.cynotra.notepad.activity;

import android.content.DialogInterface;
import android.widget.EditText;

final class ClearFieldsCancelListener implements DialogInterface.OnCancelListener {

	private final PreferenceAccount account;

	private final EditText passwordField;

	private final EditText confirmField;

	ClearFieldsCancelListener(final PreferenceAccount preferenceAccount, final EditText passwordView, final EditText confirmationView) {
		super();
		this.account = preferenceAccount;
		this.passwordField = passwordView;
		this.confirmField = confirmationView;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		// clear fields
		this.passwordField.setText("");
		this.confirmField.setText("");
	}
}
