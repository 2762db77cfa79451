package com.cynotra.notepad.activity;

import android.view.ViewTreeObserver;

/**
 * Records the height of the disambiguation panel in mDisambiguationOffset and centres the logo
 * again when it changes. A hidden view records 0.
 */
final class SignInDisambiguationHeightListener implements ViewTreeObserver.OnGlobalLayoutListener {

	private final SignIn signIn;

	SignInDisambiguationHeightListener(final SignIn activity) {
		super();
		this.signIn = activity;
	}

	@Override
	public final void onGlobalLayout() {
		final int height = this.signIn.mDisambiguationView.getHeight();
		// Only a change recentres, so the layout centerLogo asks for does not repeat.
		if (height != this.signIn.mDisambiguationOffset) {
			this.signIn.mDisambiguationOffset = height;
			this.signIn.centerLogo();
		}
	}
}
