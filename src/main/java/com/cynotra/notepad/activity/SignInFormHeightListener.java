package com.cynotra.notepad.activity;

import android.view.ViewTreeObserver;

/**
 * Records the height of the sign-in form in mFormOffset and centres the logo again when it
 * changes. A hidden view records 0.
 */
final class SignInFormHeightListener implements ViewTreeObserver.OnGlobalLayoutListener {

	private final SignIn signIn;

	SignInFormHeightListener(final SignIn activity) {
		super();
		this.signIn = activity;
	}

	@Override
	public final void onGlobalLayout() {
		final int height = this.signIn.mSignInForm.getHeight();
		// Only a change recentres, so the layout centerLogo asks for does not repeat.
		if (height != this.signIn.mFormOffset) {
			this.signIn.mFormOffset = height;
			this.signIn.centerLogo();
		}
	}
}
