/*
 * Key listener for the third passcode digit: on release of the delete key it clears digitField2
 * and keeps focus there, consuming the event, while any other key passes on.
 */
package com.cynotra.notepad.activity;

import android.view.KeyEvent;
import android.view.View;

final class PasscodeThirdDigitKeyListener
		implements View.OnKeyListener {
	private final PasscodeActivity	activity;

	PasscodeThirdDigitKeyListener(final PasscodeActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onKey(final View v, final int keyCode,	final KeyEvent event) {
		boolean handled = false;

		if ((keyCode == KeyEvent.KEYCODE_DEL) && (event.getAction() == KeyEvent.ACTION_UP)) {
			this.activity.digitField2.setText("");
			this.activity.digitField2.requestFocus();
			handled = true;
		}

		return handled;
	}
}
