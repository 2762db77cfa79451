/*
 * Background rebuild of the label table. It deletes every label, then issues an update on each
 * note's labels URI, posting progress to the handler: message 1 carries the running count under
 * "total" for each note, and message 2 signals the end. The cursor is queried in the constructor
 * on the creating thread and only read in run.
 */
package com.cynotra.notepad.activity;

import android.content.ContentUris;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cynotra.notepad.Labels;
import com.cynotra.notepad.Notes;

final class NoteUpdateThread
		extends Thread {
	final NoteListActivity	activity;
	Cursor					cursor;
	Handler					handler;
	int						count;

	NoteUpdateThread(final NoteListActivity activity,
			final Handler handler) {
		super();
		this.activity = activity;
		this.handler = handler;
		this.cursor = activity.managedQuery(Notes.CONTENT_URI,
			NoteListActivity.noteColumns, null, null, null);
	}

	@Override
	public final void run() {
		this.count = 0;
		this.activity.getContentResolver().delete(Labels.CONTENT_URI, null, null);

		final int colId
				= this.cursor.getColumnIndex("_id");

		if (this.cursor.moveToFirst()) {
			do {
				this.activity.getContentResolver().update(ContentUris.withAppendedId(
					Notes.LABELS_URI, this.cursor.getInt(colId)), null, null, null);

				final Message	message
						= this.handler.obtainMessage();
				message.what = 1;

				final Bundle	data
						= new Bundle();
				// The count is sent before it is incremented, so the first note reports 0 and the
				// last of ten notes reports 9.
				data.putInt("total", this.count);
				message.setData(data);
				this.handler.sendMessage(message);
				++this.count;
			} while (this.cursor.moveToNext());
		}

		// Message 2 is sent even when there are no notes, so the handler always learns the rebuild
		// finished.
		this.handler.sendEmptyMessage(2);
	}
}
