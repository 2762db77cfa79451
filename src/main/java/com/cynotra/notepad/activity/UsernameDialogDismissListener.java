/*
 * Forwards every dismissal of the username dialog, including the one UsernameEditorActionListener
 * triggers, to PreferenceAccount.clearUsernameDialog.
 */
package com.cynotra.notepad.activity;

import android.content.DialogInterface;

final class UsernameDialogDismissListener implements DialogInterface.OnDismissListener {

	private final PreferenceAccount account;

	UsernameDialogDismissListener(final PreferenceAccount preferenceAccount) {
		this.account = preferenceAccount;
	}

	@Override
	public final void onDismiss(final DialogInterface dialog) {
		PreferenceAccount.clearUsernameDialog(this.account);
	}
}
