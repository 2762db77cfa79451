/*
 * Dismisses the changelog dialog and records the same ChangelogViewed event as
 * ChangelogCancelListener, so either way out of the dialog is tracked.
 */
package com.cynotra.notepad.activity;

import android.content.DialogInterface;

final class ChangelogOkListener
		implements DialogInterface.OnClickListener {
	private final NoteListActivity	activity;

	ChangelogOkListener(final NoteListActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();

		this.activity.tracker.trackEvent("NoteListActivity", "ChangelogViewed", "", 0);
		return;
	}
}
