package com.cynotra.notepad.activity;

/**
 * Reports that an onboarding page was shown, as onCreate does for the first page. Screens are
 * counted from 1 in the event names, pages from 0.
 */
final class OnboardingSlideRunnable implements Runnable {

	private final SignIn signIn;

	private final int position;

	OnboardingSlideRunnable(final SignIn activity, final int page) {
		super();
		this.signIn = activity;
		this.position = page;
	}

	@Override
	public final void run() {
		this.signIn.mAnalyticsTracker.trackEvent("SignIn", "OnboardingSlideSeen", String.valueOf(this.position), 0);
		this.signIn.mMetrics.trackEvent("AK Reg Screen " + (this.position + 1) + " Displayed", this.signIn.mEventParams);
	}
}
