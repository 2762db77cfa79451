/*
 * List adapter for the notes_row layout whose filtering re-queries the notes provider on a
 * background thread. A filter constraint becomes a case-insensitive GLOB on the title, and results
 * keep the activity's current sort order.
 */
package com.cynotra.notepad.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

import com.cynotra.notepad.Notes;
import com.cynotra.notepad.R;

public final class NoteCursorAdapter
		extends SimpleCursorAdapter {
	private final NoteListActivity	activity;
	private ContentResolver			contentResolver;

	public NoteCursorAdapter(final NoteListActivity activity, final Context context,
			final Cursor cursor, final String[] from, final int[] to) {
		super(context, R.layout.notes_row, cursor, from, to);
		this.activity = activity;
		this.contentResolver = context.getContentResolver();
	}

	@Override
	public final Cursor runQueryOnBackgroundThread(final CharSequence constraint) {
		String where = null;
		String[] whereArgs = null;

		// A null constraint means no filter: where and whereArgs stay null and every note is
		// returned.
		if (constraint != null) {
			final StringBuilder buffer = new StringBuilder();
			// For example, the constraint "shop" becomes the argument *SHOP*, and since the title
			// is upper-cased too it matches "Shopping list"; a * or ? typed in the constraint acts
			// as a wildcard.
			final String[] myStrings = new String[] {
				"*"
				+ constraint.toString().toUpperCase()
				+ "*"
			};

			buffer.append("UPPER(");
			buffer.append("title");
			buffer.append(") GLOB ?");
			whereArgs = myStrings;
			where = buffer.toString();
		}

		return this.contentResolver.query(Notes.CONTENT_URI,
				NoteListActivity.noteColumns, where, whereArgs, this.activity.sortOrder);
	}
}
