// Stand-in for the Facebook client, an outside sign-in service that is not to be had here.
// authorize completes at once with a new access token; the stand-in notes server turns such a
// token into an account at /v3/auth/facebook.
package com.social.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class FacebookClient {

	/** What authorize reports to. */
	public interface AuthListener {
		void onComplete(Bundle values);

		void onError(Exception e);

		void onCancel();
	}

	final String appId;
	String accessToken;

	public FacebookClient(String appId) {
		this.appId = appId;
	}

	public void authorize(Activity activity, String[] permissions, AuthListener listener) {
		accessToken = "fb-" + UUID.randomUUID();
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
	}

	/** Authorisation completes in authorize, so no activity result is awaited. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String logout(Context context) {
		accessToken = null;
		return "true";
	}
}
