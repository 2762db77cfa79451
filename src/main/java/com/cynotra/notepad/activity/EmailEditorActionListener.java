/*
 * Submits the email from the keyboard's Go action: the trimmed text is read, the dialog is
 * dismissed if present, and a save task starts.
 */
package com.cynotra.notepad.activity;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

final class EmailEditorActionListener implements TextView.OnEditorActionListener {

	private final PreferenceAccount account;

	private final EditText field;

	EmailEditorActionListener(final PreferenceAccount preferenceAccount, final EditText emailField) {
		super();
		this.account = preferenceAccount;
		this.field = emailField;
	}

	@Override
	public final boolean onEditorAction(final TextView textView, final int actionId, final KeyEvent event) {
		switch (actionId) {
			case EditorInfo.IME_ACTION_GO: {
				final String email = this.field.getText().toString().trim();
				if (this.account.emailDialog != null) {
					this.account.emailDialog.dismiss();
				}
				// Unlike EmailClickListener, no comparison with the stored email is made, so an
				// unchanged address is still sent.
				PreferenceAccount.startAccountTask(this.account, email, null, null, null);
				break;
			}
		}
		// Returning false leaves the action unconsumed, so default editor handling still runs.
		return false;
	}
}
