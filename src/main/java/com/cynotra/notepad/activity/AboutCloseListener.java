package com.cynotra.notepad.activity;

import android.view.View;

/**
 * Closes the About screen when the restore is cancelled.
 */
final class AboutCloseListener
		implements View.OnClickListener {
	private final About				about;

	AboutCloseListener(final About about) {
		this.about = about;
	}

	@Override
	public final void onClick(final View v) {
		this.about.finish();
	}
}
