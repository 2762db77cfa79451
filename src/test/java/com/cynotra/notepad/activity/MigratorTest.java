/*
 * Builds a version-6 notes database by hand, then starts NoteList from the launcher intent, which
 * sends the app on to Migrator. The test checks that Migrator ends on step 3 of 3 with a full
 * progress bar and sets every v7 to v9 migration-needed flag to false. It also checks that
 * snaptic_id values and pending sync rows have become nodeid and api_pending_op on the notes, and
 * that the sync table is empty. Then it goes back through NoteList to NoteListActivity, checks the
 * notes shown, waits for the label rebuild and expects the sync-conversion dialog.
 */
package com.cynotra.notepad.activity;

import static com.cynotra.notepad.activity.NoteListActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.cynotra.notepad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MigratorTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Joins the first column of all rows with commas and gives "" when there are no rows, so a
	 * whole column can be compared as one string.
	 */
	private static String column(SQLiteDatabase db, String sql) {
		Cursor c = db.rawQuery(sql, null);
		StringBuilder all = new StringBuilder();
		while (c.moveToNext())
			all.append(all.length() > 0 ? "," : "").append(c.getString(0));
		c.close();
		return all.toString();
	}

	@Test
	public void aVersionSixDatabaseIsMigratedAndTheListKeepsItsNotes() throws Exception {
		// version 6 of a user of the old sync: snaptic_id on the notes and pending operations in sync
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("aknotepad.db"), null);
		String notes = " (_id INTEGER PRIMARY KEY, title TEXT, note TEXT, created INTEGER DEFAULT 0 NOT NULL, modified INTEGER, reminder_date INTEGER DEFAULT 0 NOT NULL, snaptic_id INTEGER DEFAULT 0)";
		old.execSQL("CREATE TABLE notes" + notes);
		old.execSQL("CREATE TABLE notes_backup" + notes);
		old.execSQL("CREATE TABLE sync (_id INTEGER PRIMARY KEY, title TEXT, note TEXT, created INTEGER, modified INTEGER, reminder_date INTEGER, snaptic_id INTEGER, sync_operation INTEGER)");
		for (String t : new String[] { "labels", "labels_backup" })
			old.execSQL("CREATE TABLE " + t + " (_id INTEGER PRIMARY KEY, title TEXT)");
		for (String t : new String[] { "labels_content", "labels_content_backup" })
			old.execSQL("CREATE TABLE " + t + " (_id INTEGER PRIMARY KEY, label_id INTEGER, note_id INTEGER)");
		// Each row gives _id, a title also used as the note text, snaptic_id and sync_operation. A
		// sync_operation of "0" adds no sync row.
		String[][] rows = { { "1", "kept", "42", "0" }, { "2", "edited", "43", "2" }, { "3", "new", "0", "1" }, { "4", "removed", "44", "3" } };
		for (String[] r : rows) {
			// modified is set to the _id, so the four notes have modified times 1 to 4.
			old.execSQL("INSERT INTO notes VALUES (?, ?, ?, 1, ?, 0, ?)", new Object[] { r[0], r[1], r[1], r[0], r[2] });
			if (!"0".equals(r[3]))
				old.execSQL("INSERT INTO sync (_id, snaptic_id, sync_operation) VALUES (?, ?, ?)", new Object[] { r[0], r[2], r[3] });
		}
		// The backup table gets a copy of note 1, so the migration of notes_backup can be checked
		// too.
		old.execSQL("INSERT INTO notes_backup SELECT * FROM notes WHERE _id = 1");
		old.setVersion(6);
		old.close();

		Robolectric.buildActivity(NoteList.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		Intent toMigrator = shadowOf(app).getNextStartedActivity();
		assertEquals(Migrator.class.getName(), toMigrator.getComponent().getClassName());

		Migrator migrator = Robolectric.buildActivity(Migrator.class, toMigrator).setup().get();
		// waitFor keeps polling until Migrator finishes, since the migration does not end within
		// setup.
		waitFor(migrator::isFinishing);
		assertEquals(app.getString(R.string.migration_step, 3, 3, app.getString(R.string.migration_step_v9)), migrator.subtextView.getText().toString());
		assertEquals(migrator.progressBar.getMax(), migrator.progressBar.getProgress());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		for (String v : new String[] { "7", "8", "9" })
			assertFalse(prefs.getBoolean("key_v" + v + "_migration_needed", true));

		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("aknotepad.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// snaptic_id values 42, 43 and 44 carry over to nodeid, and note 3, whose snaptic_id was
		// 0, gets -1.
		assertEquals("42,43,-1,44", column(db, "SELECT nodeid FROM notes ORDER BY _id"));
		assertEquals("1,1,1,2", column(db, "SELECT api_pending_op FROM notes ORDER BY _id"));
		assertEquals("0", column(db, "SELECT count(*) FROM sync"));
		assertEquals("42", column(db, "SELECT nodeid FROM notes_backup"));
		db.close();

		// on to the list, through the launcher again
		Intent toList = shadowOf(app).getNextStartedActivity();
		assertEquals(NoteList.class.getName(), toList.getComponent().getClassName());
		Robolectric.buildActivity(NoteList.class, toList).setup();
		NoteListActivity list = Robolectric.buildActivity(NoteListActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		// Note 4, "removed", is not listed, and the other three appear in reverse order of
		// modified time.
		assertEquals("[new, edited, kept]", NoteListActivityTest.rows(list, R.id.note_title).toString());
		// The dialogs are checked only after the label rebuild has been recorded.
		waitFor(() -> prefs.getBoolean("preferences_labels_rebuilt", false));
		// moved from the old sync and not signed in: the sync-conversion prompt
		boolean conversion = false;
		// Scans every dialog shown so far. The check passes if any of them is an AlertDialog whose
		// title is list_conversion_title.
		for (Dialog d : ShadowDialog.getShownDialogs())
			conversion |= d instanceof AlertDialog && app.getString(R.string.list_conversion_title).equals(shadowOf((AlertDialog) d).getTitle());
		assertTrue(conversion);
	}
}
