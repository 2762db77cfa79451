/*
 * Submits the account password: it disables the button and hides the footer before starting the
 * online check, whose failure messages in PasscodeHandler re-enable the button.
 */
package com.cynotra.notepad.activity;

import android.view.View;

final class PasscodeRetryListener
		implements View.OnClickListener {
	private final PasscodeActivity	activity;

	PasscodeRetryListener(final PasscodeActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final View v) {
		this.activity.passwordButton.setEnabled(false);
		this.activity.footerText.setText("");
		this.activity.footerText.setVisibility(View.INVISIBLE);
		PasscodeActivity.checkPasswordOnline(this.activity);
	}
}
