/*
 * Opens a note picker when the configuration's note entry is tapped; the chosen note comes back to
 * NoteWidgetConf.onActivityResult under REQUESTCODE_PICK_NOTE.
 */
package com.cynotra.notepad.widget;

import android.content.Intent;
import android.preference.Preference;

import com.cynotra.notepad.Notes;

final class PickClickListener implements Preference.OnPreferenceClickListener {
	final NoteWidgetConf conf;

	PickClickListener(NoteWidgetConf conf) {
		this.conf = conf;
	}

	@Override
	public final boolean onPreferenceClick(Preference preference) {
		Intent pickIntent = new Intent().
				setAction(Intent.ACTION_PICK).
				setData(Notes.CONTENT_URI);
		conf.startActivityForResult(pickIntent, NoteWidgetConf.REQUESTCODE_PICK_NOTE);
		// Returning true marks the click as handled.
		return true;
	}
}
