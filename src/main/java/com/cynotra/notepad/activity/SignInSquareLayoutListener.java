package com.cynotra.notepad.activity;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * Keeps the onboarding pager square: once it is laid out, its height is set to its width.
 */
final class SignInSquareLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

	private final SignIn signIn;

	SignInSquareLayoutListener(final SignIn activity) {
		super();
		this.signIn = activity;
	}

	@Override
	public final void onGlobalLayout() {
		final int width = this.signIn.mPager.getWidth();
		// Only a changed size is applied, so the layout it asks for does not repeat.
		if (width > 0 && this.signIn.mPager.getHeight() != width) {
			final ViewGroup.LayoutParams params = this.signIn.mPager.getLayoutParams();
			params.height = width;
			this.signIn.mPager.setLayoutParams(params);
		}
	}
}
