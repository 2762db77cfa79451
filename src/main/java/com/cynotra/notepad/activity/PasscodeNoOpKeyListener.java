/*
 * Key listener that returns false for every key, so the field handles deletes and digits with its
 * default behaviour.
 */
package com.cynotra.notepad.activity;

import android.view.KeyEvent;
import android.view.View;

final class PasscodeNoOpKeyListener
		implements View.OnKeyListener {
	private final PasscodeActivity	activity;

	PasscodeNoOpKeyListener(final PasscodeActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onKey(final View v, final int keyCode, final KeyEvent event) {
		return false;
	}
}
