/*
 * Tests NotesLiveFolder.AllNotes, the activity that answers a home-screen request to create a live
 * folder. create() first checks that the manifest resolves the create action to this class, then
 * builds it. When no passcode is set, the activity finishes at once with a result that names the
 * folder, sets list mode, gives a base intent that views the notes, and points at a data URI whose
 * query returns the notes as folder rows. When the passcode flag is on, it shows a dialog and
 * cancels instead.
 */
package com.cynotra.notepad.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.LiveFolders;

import com.cynotra.notepad.Notes;
import com.cynotra.notepad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NotesLiveFolderTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private NotesLiveFolder.AllNotes create() {
		Intent intent = new Intent(LiveFolders.ACTION_CREATE_LIVE_FOLDER);
		// resolveActivity checks that the manifest's intent filter, and not the test, sends the
		// create action to AllNotes.
		assertEquals(NotesLiveFolder.AllNotes.class.getName(),
				app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		// Building with setup() runs onCreate, which is where the result is set or the dialog is
		// shown.
		return Robolectric.buildActivity(NotesLiveFolder.AllNotes.class, intent).setup().get();
	}

	@Test
	public void createsLiveFolderOfAllNotes() {
		ContentValues values = new ContentValues();
		values.put("title", "groceries");
		values.put("note", "milk");
		// A single note is inserted, so the folder query must return exactly one row.
		app.getContentResolver().insert(Notes.CONTENT_URI, values);

		NotesLiveFolder.AllNotes folder = create();
		// The activity finishes during setup, with no user interaction needed.
		assertTrue(folder.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(folder).getResultCode());
		Intent result = shadowOf(folder).getResultIntent();
		assertEquals(app.getString(R.string.live_folder_name), result.getStringExtra(LiveFolders.EXTRA_LIVE_FOLDER_NAME));
		assertEquals(LiveFolders.DISPLAY_MODE_LIST, result.getIntExtra(LiveFolders.EXTRA_LIVE_FOLDER_DISPLAY_MODE, 0));
		Intent base = result.getParcelableExtra(LiveFolders.EXTRA_LIVE_FOLDER_BASE_INTENT);
		assertEquals(Intent.ACTION_VIEW, base.getAction());
		assertEquals(Notes.CONTENT_URI, base.getData());

		Cursor c = app.getContentResolver().query(result.getData(),
				new String[] { LiveFolders._ID, LiveFolders.NAME }, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("groceries", c.getString(1));
		c.close();
	}

	@Test
	public void passcodeRefusesLiveFolder() {
		// The flag is set before create(), because the activity decides between refusing and
		// answering during setup.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("passcode_preference", true).commit();
		NotesLiveFolder.AllNotes folder = create();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.dialog_live_folder_disabled_title), shadowOf(dialog).getTitle().toString());
		// The positive button dismisses the dialog; after the looper runs, the activity finishes
		// with RESULT_CANCELED.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(folder.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(folder).getResultCode());
	}
}
