package com.cynotra.notepad.activity;

import android.content.DialogInterface;

/**
 * Forwards the username dialog's dismissal to PreferenceAccount, however the dialog was closed.
 */
final class AccountDismissListener2 implements DialogInterface.OnDismissListener {

	private final PreferenceAccount account;

	AccountDismissListener2(final PreferenceAccount preferenceAccount) {
		this.account = preferenceAccount;
	}

	@Override
	public final void onDismiss(final DialogInterface dialog) {
		PreferenceAccount.clearUsernameDialog(this.account);
	}
}
