/*
 * When the email dialog is cancelled, puts the stored account email back into the field and
 * discards the typed text; the Account is created afresh from the application context on each
 * cancel.
 */
package com.cynotra.notepad.activity;

import android.content.DialogInterface;
import android.widget.EditText;

import com.lorrebex.account.Account;

final class EmailCancelListener implements DialogInterface.OnCancelListener {

	private final PreferenceAccount account;

	private final EditText field;

	EmailCancelListener(final PreferenceAccount preferenceAccount, final EditText emailField) {
		super();
		this.account = preferenceAccount;
		this.field = emailField;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		// insert email in field
		final Account account = Account.create(this.account.getApplicationContext());
		this.field.setText(account.email);
	}
}
