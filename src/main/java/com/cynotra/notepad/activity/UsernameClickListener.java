/*
 * Handles the positive button of the username dialog: text failing usernamePattern posts code 6,
 * and a valid name that differs from the stored one starts a save task.
 */
package com.cynotra.notepad.activity;

import android.content.DialogInterface;
import android.widget.EditText;

import com.lorrebex.account.Account;

final class UsernameClickListener implements DialogInterface.OnClickListener {

	private final PreferenceAccount account;

	private final EditText field;

	UsernameClickListener(final PreferenceAccount preferenceAccount, final EditText usernameField) {
		super();
		this.account = preferenceAccount;
		this.field = usernameField;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		final String username = this.field.getText().toString().trim();
		final Account account = Account.create(this.account.getApplicationContext());
		// The pattern is checked before the comparison, so an invalid name is reported even if it
		// equals the stored one, and a valid unchanged name does nothing.
		if (!this.account.usernamePattern.matcher(username).matches()) {
			// 6: invalid username
			this.account.handler.sendEmptyMessage(6);
		} else if (!username.equals(account.username)) {
			// only modify if needed
			PreferenceAccount.startAccountTask(this.account, null, username, null, null);
		}
	}
}
