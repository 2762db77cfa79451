/*
 * When the username dialog is cancelled, puts the stored account username back into the field and
 * replaces the typed text; the Account is loaded afresh from the application context each time.
 */
package com.cynotra.notepad.activity;

import android.content.DialogInterface;
import android.widget.EditText;

import com.lorrebex.account.Account;

final class UsernameCancelListener implements DialogInterface.OnCancelListener {

	private final PreferenceAccount account;

	private final EditText field;

	UsernameCancelListener(final PreferenceAccount preferenceAccount, final EditText usernameField) {
		super();
		this.account = preferenceAccount;
		this.field = usernameField;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		// insert username in field
		final Account account = Account.create(this.account.getApplicationContext());
		this.field.setText(account.username);
	}
}
