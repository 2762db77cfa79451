/*
 * Carries UI work for the SignIn screen: code 0 moves the pager to the page in arg1, and the two
 * validation-timeout codes check the email or password field and toggle its error icon and warning
 * text. Each branch does nothing when its view is null.
 */
package com.cynotra.notepad.activity;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.cynotra.notepad.R;

final class SignInHandler extends Handler {

	private final SignIn signIn;

	SignInHandler(final SignIn activity) {
		super();
		this.signIn = activity;
	}

	@Override
	public final void handleMessage(final Message message) {
		switch (message.what) {
			case 0: {
				// show the requested page
				if (this.signIn.mPager != null) {
					this.signIn.mPager.setCurrentItem(message.arg1);
					this.signIn.updatePagerIndicator();
				}
				break;
			}
			case SignIn.MESSAGE_EMAIL_VALIDATION_TIMEOUT: {
				// validate the email field
				if (this.signIn.mEmailField != null) {
					// An empty field counts as valid, so the error shows only for non-empty text
					// that fails mEmailPattern after trimming.
					boolean valid = true;
					if (this.signIn.mEmailField.length() != 0 && !this.signIn.mEmailPattern.matcher(this.signIn.mEmailField.getText().toString().trim()).matches()) {
						valid = false;
					}
					this.signIn.mEmailField.setCompoundDrawablesWithIntrinsicBounds(0, 0, valid ? 0 : R.drawable.indicator_input_error, 0);
					this.signIn.mEmailWarning.setVisibility(valid ? View.GONE : View.VISIBLE);
				}
				break;
			}
			case SignIn.MESSAGE_PASSWORD_VALIDATION_TIMEOUT: {
				// validate the password field
				if (this.signIn.mPasswordField != null) {
					boolean valid = true;
					// The length is not trimmed here: e.g. 3 characters is flagged, while 0 or 6
					// and more are accepted.
					if (this.signIn.mPasswordField.length() != 0 && this.signIn.mPasswordField.length() < 6) {
						valid = false;
					}
					this.signIn.mPasswordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, valid ? 0 : R.drawable.indicator_input_error, 0);
					this.signIn.mPasswordWarning.setVisibility(valid ? View.GONE : View.VISIBLE);
				}
				break;
			}
			default:
				super.handleMessage(message);
				break;
		}
	}
}
