/*
 * Records a ChangelogViewed event for the preference screen when its changelog dialog is
 * cancelled, matching the event sent by the OK button listener.
 */
package com.cynotra.notepad.activity;

import android.content.DialogInterface;

final class PreferenceChangelogCancelListener
		implements DialogInterface.OnCancelListener {
	private final NotePreference	preference;

	PreferenceChangelogCancelListener(final NotePreference preference) {
		this.preference = preference;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		this.preference.tracker.trackEvent("NotePreference", "ChangelogViewed", "", 0);
	}
}
