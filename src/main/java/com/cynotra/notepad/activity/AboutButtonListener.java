/*
 * Starts a backup restore when clicked: it prepares the About screen, refreshes its restore view,
 * then starts a RestoreBackupThread kept in About's static field.
 */
package com.cynotra.notepad.activity;

import android.view.View;

final class AboutButtonListener
		implements View.OnClickListener {
	final About				about;

	AboutButtonListener(final About about) {
		this.about = about;
	}

	@Override
	public final void onClick(final View v) {
		About.prepareRestore(this.about);
		this.about.updateRestoreView();
		About.backgroundThread = new RestoreBackupThread(this);
		About.backgroundThread.start();
		return;
	}
}
