/*
 * Opens the forgot-password page on the configured server through a view intent and closes the
 * passcode screen. Every touch event is consumed, but only the down event acts.
 */
package com.cynotra.notepad.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

final class PasscodeForgotPasswordTouchListener
		implements View.OnTouchListener {
	private final PasscodeActivity	activity;

	PasscodeForgotPasswordTouchListener(final PasscodeActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onTouch(final View v, final MotionEvent	event) {
		// A tap delivers down, move and up events; only the down opens the page
		if (event.getAction() != MotionEvent.ACTION_DOWN) {
			return true;
		}
		this.activity.startActivity(
				new Intent(Intent.ACTION_VIEW,
						Uri.parse(NotePreference.getServerUrl(this.activity) + "/forgotPasswordMobile.action")));
		// Finishing here means backing out of the browser does not return to this screen.
		this.activity.finish();
		return true;
	}
}
