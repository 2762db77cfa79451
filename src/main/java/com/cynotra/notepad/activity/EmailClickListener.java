/*
 * Handles the positive button of the change-email dialog: the trimmed field text is compared with
 * the stored account email, and a save task starts only when they differ.
 */
package com.cynotra.notepad.activity;

import android.content.DialogInterface;
import android.widget.EditText;

import com.lorrebex.account.Account;

final class EmailClickListener implements DialogInterface.OnClickListener {

	private final PreferenceAccount account;

	private final EditText field;

	EmailClickListener(final PreferenceAccount preferenceAccount, final EditText emailField) {
		super();
		this.account = preferenceAccount;
		this.field = emailField;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		final String newEmail = this.field.getText().toString().trim();
		final Account account = Account.create(this.account.getApplicationContext());
		// equals is called on the trimmed new text, so a null stored email counts as a change.
		if (!newEmail.equals(account.email)) {
			// change the user account
			PreferenceAccount.startAccountTask(this.account, newEmail, null, null, null);
		}
	}
}
