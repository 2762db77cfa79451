/*
 * Forwards every dismissal of the password dialog, including the one PasswordEditorActionListener
 * triggers, to PreferenceAccount.clearPasswordDialog.
 */
package com.cynotra.notepad.activity;

import android.content.DialogInterface;

final class PasswordDialogDismissListener implements DialogInterface.OnDismissListener {

	private final PreferenceAccount account;

	PasswordDialogDismissListener(final PreferenceAccount preferenceAccount) {
		this.account = preferenceAccount;
	}

	@Override
	public final void onDismiss(final DialogInterface dialog) {
		PreferenceAccount.clearPasswordDialog(this.account);
	}
}
