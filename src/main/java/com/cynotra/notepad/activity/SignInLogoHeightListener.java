package com.cynotra.notepad.activity;

import android.view.ViewTreeObserver;

/**
 * Records the height of the logo in mLogoOffset and centres the logo again when it changes. A
 * hidden view records 0.
 */
final class SignInLogoHeightListener implements ViewTreeObserver.OnGlobalLayoutListener {

	private final SignIn signIn;

	SignInLogoHeightListener(final SignIn activity) {
		super();
		this.signIn = activity;
	}

	@Override
	public final void onGlobalLayout() {
		final int height = this.signIn.mLogo.getHeight();
		// Only a change recentres, so the layout centerLogo asks for does not repeat.
		if (height != this.signIn.mLogoOffset) {
			this.signIn.mLogoOffset = height;
			this.signIn.centerLogo();
		}
	}
}
