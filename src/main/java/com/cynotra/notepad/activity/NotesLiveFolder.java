package com.cynotra.notepad.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.LiveFolders;

import com.cynotra.notepad.Notes;
import com.cynotra.notepad.R;

/**
 * Live folders of notes for the home screen.
 */
public final class NotesLiveFolder {

	/**
	 * Answers CREATE_LIVE_FOLDER with the live folder of all notes; its items open each note.
	 * While a passcode is set, dialog 0 refuses it and its button closes this screen.
	 */
	public static class AllNotes extends Activity {

		static final Uri CONTENT_URI =
				Uri.parse("content://com.cynotra.provider.AKNotepad/live_folders/notes");

		@SuppressWarnings("deprecation")
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("passcode_preference", false)) {
				showDialog(0);
				return;
			}

			Intent liveFolder = new Intent()
			.setData(CONTENT_URI)
			.putExtra(LiveFolders.EXTRA_LIVE_FOLDER_NAME, getString(R.string.live_folder_name))
			.putExtra(LiveFolders.EXTRA_LIVE_FOLDER_ICON,
					Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher))
			.putExtra(LiveFolders.EXTRA_LIVE_FOLDER_DISPLAY_MODE, LiveFolders.DISPLAY_MODE_LIST)
			// The launcher appends each item's _id to this URI, as the widget opens its note.
			.putExtra(LiveFolders.EXTRA_LIVE_FOLDER_BASE_INTENT,
					new Intent(Intent.ACTION_VIEW, Notes.CONTENT_URI));
			setResult(RESULT_OK, liveFolder);
			finish();
		}

		@Override
		protected Dialog onCreateDialog(int id) {
			if (id != 0) return null;
			return new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(R.string.dialog_live_folder_disabled_title)
			.setMessage(R.string.dialog_live_folder_disabled_message)
			.setPositiveButton(android.R.string.ok, new AllNotesExitListener(this))
			.create();
		}
	}
}
