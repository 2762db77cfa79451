/*
 * Answers each outcome of a Facebook authorisation on the sign-in screen and records it as a
 * SignIn/Facebook analytics event. Success passes the access token to Busy, error drops the
 * session and shows a toast, and cancel only records.
 */
package com.cynotra.notepad.activity;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.social.facebook.FacebookClient;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.cynotra.notepad.R;

/**
 * Hands a completed Facebook authorisation to Busy, which signs in with the token; SignIn closes
 * when Busy answers RESULT_OK.
 */
final class FacebookAuthListener implements FacebookClient.AuthListener {

	private final SignIn signIn;

	private final FacebookClient facebook;

	private final GoogleAnalyticsTracker analytics;

	/**
	 * Used for the logout and the toast in onError.
	 */
	private final Context context;

	FacebookAuthListener(final SignIn activity, final FacebookClient client, final GoogleAnalyticsTracker tracker, final Context appContext) {
		super();
		this.signIn = activity;
		this.facebook = client;
		this.analytics = tracker;
		this.context = appContext;
	}

	@Override
	public final void onComplete(final Bundle values) {
		final Intent busy = new Intent("com.cynotra.notepad.activity.busy.action.AUTH_FACEBOOK");
		// Bundle.getString gives null when access_token is absent, and that null is passed on as
		// the extra.
		busy.putExtra("com.cynotra.notepad.activity.busy.extra.FACEBOOK_TOKEN", values.getString("access_token"));
		// Started for a result, so Busy's answer comes back to SignIn under
		// REQUESTCODE_FACEBOOK_AUTH.
		this.signIn.startActivityForResult(busy, SignIn.REQUESTCODE_FACEBOOK_AUTH);
		this.analytics.trackEvent("SignIn", "Facebook", "Authorized", 0);
	}

	@Override
	public final void onError(final Exception e) {
		// the failed session is dropped, so the next click authorises afresh
		this.facebook.logout(this.context);
		Toast.makeText(this.context, R.string.toast_facebook_auth_error, Toast.LENGTH_SHORT).show();
		this.analytics.trackEvent("SignIn", "Facebook", "Error", 0);
	}

	@Override
	public final void onCancel() {
		// Unlike onError, the session is left as it is.
		this.analytics.trackEvent("SignIn", "Facebook", "Cancelled", 0);
	}
}
