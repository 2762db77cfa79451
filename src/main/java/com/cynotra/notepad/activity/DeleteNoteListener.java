/*
 * Carries out a confirmed delete of one note. It asks InitializeRemindersService to cancel the
 * note's alarm, broadcasts a launcher request to remove a home-screen shortcut for the note,
 * deletes the note through the content resolver, then makes the list activity refresh and drop its
 * delete dialog. The shortcut is identified by a view intent on the note's URI plus its title, so
 * the title must be read before the row is deleted.
 */
package com.cynotra.notepad.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.cynotra.notepad.R;
import com.cynotra.notepad.service.InitializeRemindersService;

final class DeleteNoteListener
		implements DialogInterface.OnClickListener {
	private final NoteListActivity	activity;
	private final Uri				uri;

	DeleteNoteListener(final NoteListActivity activity, final Uri uri) {
		this.activity = activity;
		this.uri = uri;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		// Send the stop alarm service intent
		final Intent cancelAlarmIntent
				= new Intent("com.android.intent.action.CANCEL_ALARM", this.uri, this.activity, InitializeRemindersService.class);

		cancelAlarmIntent.putExtra("update_db", false);
		this.activity.startService(cancelAlarmIntent);

		// Delete shortcut on homescreen
		final Cursor shortcut
				= this.activity.managedQuery(this.uri, NoteListActivity.noteColumns, null, null, null);

		// The shortcut broadcast is sent only if the note row is found, because the shortcut name
		// comes from this row's title; that is why this query runs before the delete below.
		if (shortcut.moveToFirst() == true) {
			final Intent shortcutIntent
					= new Intent(Intent.ACTION_VIEW, this.uri);
			final Intent broadcastShortcutIntent
					= new Intent();

			broadcastShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			broadcastShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				shortcut.getString(shortcut.getColumnIndex("title")));
			broadcastShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(this.activity.getApplicationContext(), R.drawable.icon_sticky));
			broadcastShortcutIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
			this.activity.sendBroadcast(broadcastShortcutIntent);
		}

		// Delete the note
		this.activity.getContentResolver().delete(this.uri, null, null);

		// The refresh comes after the delete so the list no longer shows the note.
		this.activity.onNotesChanged();
		this.activity.removeDeleteDialog();
		return;
	}
}
