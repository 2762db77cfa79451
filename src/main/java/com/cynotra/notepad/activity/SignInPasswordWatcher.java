package com.cynotra.notepad.activity;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Reports the first character typed in the password field once per screen, and on the sign-up form
 * has mHandler check the field once typing pauses.
 */
final class SignInPasswordWatcher implements TextWatcher {

	private static final long VALIDATION_DELAY = 1000L;

	private final SignIn signIn;

	SignInPasswordWatcher(final SignIn activity) {
		super();
		this.signIn = activity;
	}

	@Override
	public final void afterTextChanged(final Editable s) {
		if (!this.signIn.mPasswordFirstCharTyped && s.length() > 0) {
			this.signIn.mPasswordFirstCharTyped = true;
			this.signIn.mMetrics.trackEvent("AK Password Entered", this.signIn.getFormParams());
		}
		// Sign-in takes any non-empty value, so only sign-up is checked as it is typed.
		if (SignIn.ACTION_SIGN_UP.equals(this.signIn.getIntent().getAction())) {
			this.signIn.mHandler.removeMessages(SignIn.MESSAGE_PASSWORD_VALIDATION_TIMEOUT);
			this.signIn.mHandler.sendEmptyMessageDelayed(SignIn.MESSAGE_PASSWORD_VALIDATION_TIMEOUT, VALIDATION_DELAY);
		}
	}

	@Override
	public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
		// do nothing
	}

	@Override
	public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
		// do nothing
	}
}
