package com.cynotra.notepad.activity;

import android.content.DialogInterface;

/**
 * Dialog button that signs out through PreferenceAccount keeping the notes; which button was
 * pressed is not checked.
 */
final class SignOutKeepNotesClickListener implements DialogInterface.OnClickListener {

	private final PreferenceAccount account;

	SignOutKeepNotesClickListener(final PreferenceAccount preferenceAccount) {
		super();
		this.account = preferenceAccount;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		PreferenceAccount.signOut(this.account, false);
	}
}
