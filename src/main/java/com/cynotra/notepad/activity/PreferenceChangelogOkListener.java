/*
 * Dismisses the preference screen's changelog dialog and records ChangelogViewed, the same event
 * the cancel listener sends, so either exit is tracked.
 */
package com.cynotra.notepad.activity;

import android.content.DialogInterface;

final class PreferenceChangelogOkListener
		implements DialogInterface.OnClickListener {
	private final NotePreference	preference;

	PreferenceChangelogOkListener(final NotePreference preference) {
		this.preference = preference;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();

		this.preference.tracker.trackEvent("NotePreference", "ChangelogViewed", "", 0);
	}
}
