/*
 * Lets the Go or Done key on the sign-in password field act like the submit button: the soft
 * keyboard is hidden using the password field's window token, and onClickGo runs with
 * mSubmitButton.
 */
package com.cynotra.notepad.activity;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

final class SignInPasswordEditorActionListener implements TextView.OnEditorActionListener {

	private final SignIn signIn;

	SignInPasswordEditorActionListener(final SignIn activity) {
		super();
		this.signIn = activity;
	}

	@Override
	public final boolean onEditorAction(final TextView textView, final int actionId, final KeyEvent event) {
		boolean handled = false;
		switch (actionId) {
			case EditorInfo.IME_ACTION_GO:
			case EditorInfo.IME_ACTION_DONE: {
				// hide the keyboard and start signing in
				final InputMethodManager inputManager = (InputMethodManager) this.signIn.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(this.signIn.mPasswordField.getWindowToken(), 0);
				this.signIn.onClickGo(this.signIn.mSubmitButton);
				handled = true;
				break;
			}
		}
		// Returns true only for those two actions, consuming them; other actions fall back to
		// default handling.
		return handled;
	}
}
