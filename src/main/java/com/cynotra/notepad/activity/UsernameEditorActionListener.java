/*
 * Submits the username dialog from the keyboard's Go action, checking the trimmed text against
 * usernamePattern first.
 */
package com.cynotra.notepad.activity;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

final class UsernameEditorActionListener implements TextView.OnEditorActionListener {

	private final PreferenceAccount account;

	private final EditText field;

	UsernameEditorActionListener(final PreferenceAccount preferenceAccount, final EditText usernameField) {
		super();
		this.account = preferenceAccount;
		this.field = usernameField;
	}

	@Override
	public final boolean onEditorAction(final TextView textView, final int actionId, final KeyEvent event) {
		switch (actionId) {
			case EditorInfo.IME_ACTION_GO: {
				final String username = field.getText().toString().trim();
				// An invalid name leaves the field and the dialog open for correction; only a
				// valid name clears the field, dismisses the dialog and starts the save.
				if (!this.account.usernamePattern.matcher(username).matches()) {
					// 6: invalid username
					this.account.handler.sendEmptyMessage(6);
				} else {
					this.field.setText("");
					if (this.account.usernameDialog != null) {
						this.account.usernameDialog.dismiss();
					}
					// Unlike UsernameClickListener, no comparison with the stored username is
					// made, so an unchanged name still goes to the server.
					PreferenceAccount.startAccountTask(this.account, null, username, null, null);
				}
				break;
			}
		}
		return false;
	}
}
