/*
 * On every dismissal of the email dialog, including the one EmailEditorActionListener triggers,
 * calls PreferenceAccount.clearEmailDialog.
 */
package com.cynotra.notepad.activity;

import android.content.DialogInterface;

final class EmailDialogDismissListener implements DialogInterface.OnDismissListener {

	private final PreferenceAccount account;

	EmailDialogDismissListener(final PreferenceAccount preferenceAccount) {
		this.account = preferenceAccount;
	}

	@Override
	public final void onDismiss(final DialogInterface dialog) {
		PreferenceAccount.clearEmailDialog(this.account);
	}
}
