/*
 * Dialog button handler that dismisses the dialog and then finishes the AllNotes activity it was
 * built with, whatever button was pressed.
 */
package com.cynotra.notepad.activity;

import android.content.DialogInterface;

final class AllNotesExitListener
		implements DialogInterface.OnClickListener {
	private final NotesLiveFolder.AllNotes	notes;

	AllNotesExitListener(final NotesLiveFolder.AllNotes notes) {
		this.notes = notes;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
		this.notes.finish();
	}
}
