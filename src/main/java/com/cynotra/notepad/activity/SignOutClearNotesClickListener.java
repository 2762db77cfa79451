package com.cynotra.notepad.activity;

import android.content.DialogInterface;

/**
 * Dialog button that signs out through PreferenceAccount clearing the notes; which button was
 * pressed is not checked.
 */
final class SignOutClearNotesClickListener implements DialogInterface.OnClickListener {

	private final PreferenceAccount account;

	SignOutClearNotesClickListener(final PreferenceAccount preferenceAccount) {
		super();
		this.account = preferenceAccount;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		PreferenceAccount.signOut(this.account, true);
	}
}
