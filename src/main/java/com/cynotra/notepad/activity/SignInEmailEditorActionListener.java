/*
 * Keyboard action handler for SignIn's email field; any action other than Next is left to the
 * keyboard's default handling.
 */
package com.cynotra.notepad.activity;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * The email field's keyboard action: Next moves on to the password field.
 */
final class SignInEmailEditorActionListener implements TextView.OnEditorActionListener {

	private final SignIn signIn;

	SignInEmailEditorActionListener(final SignIn activity) {
		super();
		this.signIn = activity;
	}

	@Override
	public final boolean onEditorAction(final TextView textView, final int actionId, final KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_NEXT) {
			// Returns whether the password field took focus, so a refused focus leaves Next
			// unhandled.
			return this.signIn.mPasswordField.requestFocus();
		}
		return false;
	}
}
