/*
 * Custom binder for note list rows. The reminder column toggles an indicator's visibility, the
 * created and modified timestamps are shown as date and time depending on the activity's sort
 * order, the title is set as text, and any other column falls back to the adapter's default
 * binding.
 */
package com.cynotra.notepad.activity;

import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

final class NoteCursorViewBinder
		implements SimpleCursorAdapter.ViewBinder {
	private final NoteListActivity	activity;

	NoteCursorViewBinder(final NoteListActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean setViewValue(final View view, final Cursor c,	final int columnIndex) {
		boolean bound = true;

		if (columnIndex == c.getColumnIndex("reminder_date")) {
			// The indicator shows only for a reminder still in the future; a past or zero reminder
			// date hides it.
			if (c.getLong(columnIndex) > System.currentTimeMillis()) {
				view.setVisibility(View.VISIBLE);
			}
			else {
				view.setVisibility(View.GONE);
			}
		}
		else if (columnIndex == c.getColumnIndex("created")) {
			// Created is filled only under the "notes.title DESC" order and modified only under
			// any other order; the skipped view still returns true, so it keeps whatever text it
			// had.
			if ("notes.title DESC".equals(this.activity.sortOrder)) {
				((TextView)view).setText(DateUtils.formatDateTime(this.activity.getApplicationContext(),
					c.getLong(columnIndex), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
			}
		}
		else if (columnIndex == c.getColumnIndex("modified")) {
			if (!"notes.title DESC".equals(this.activity.sortOrder)) {
				((TextView)view).setText(DateUtils.formatDateTime(this.activity.getApplicationContext(),
					c.getLong(columnIndex), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
			}
		}
		else if (columnIndex == c.getColumnIndex("title")) {
			((TextView)view).setText(c.getString(columnIndex));
		}
		else {
			// Returning false lets SimpleCursorAdapter bind this column itself.
			bound = false;
		}

		return bound;
	}
}
