/*
 * Records a ChangelogViewed event for the note list when the changelog dialog is cancelled, so a
 * cancelled dialog counts as viewed, as the OK button does.
 */
package com.cynotra.notepad.activity;

import android.content.DialogInterface;

final class ChangelogCancelListener
		implements DialogInterface.OnCancelListener {
	private final NoteListActivity	activity;

	ChangelogCancelListener(final NoteListActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		this.activity.tracker.trackEvent("NoteListActivity", "ChangelogViewed", "", 0);
		return;
	}
}
