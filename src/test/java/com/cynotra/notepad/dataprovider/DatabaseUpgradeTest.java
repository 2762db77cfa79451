/*
 * Writes a version 6 database by hand under the name the provider opens, then queries through the
 * content resolver so the helper upgrades it. Checks that the old note survives with its new sync
 * columns filled in. Also checks that three migration flags are set in the default shared
 * preferences.
 */
package com.cynotra.notepad.dataprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.cynotra.notepad.Notes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

	@Test
	public void versionSixKeepsItsNotesAndAsksForTheMigrations() {
		Application app = RuntimeEnvironment.getApplication();
		// The file must exist before the provider's first query. Otherwise the helper would create
		// the current schema and no upgrade would run.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("aknotepad.db"), null);
		old.execSQL("CREATE TABLE notes (_id INTEGER PRIMARY KEY, title TEXT, note TEXT, created INTEGER DEFAULT 0 NOT NULL, modified INTEGER, reminder_date INTEGER)");
		old.execSQL("CREATE TABLE labels (_id INTEGER PRIMARY KEY, title TEXT)");
		old.execSQL("CREATE TABLE labels_content (_id INTEGER PRIMARY KEY, label_id INTEGER, note_id INTEGER)");
		old.execSQL("CREATE TABLE notes_backup (_id INTEGER PRIMARY KEY, title TEXT, note TEXT, created INTEGER DEFAULT 0 NOT NULL, modified INTEGER, reminder_date INTEGER DEFAULT 0 NOT NULL)");
		old.execSQL("CREATE TABLE labels_backup (_id INTEGER PRIMARY KEY, title TEXT)");
		old.execSQL("CREATE TABLE labels_content_backup (_id INTEGER PRIMARY KEY, label_id INTEGER, note_id INTEGER)");
		old.execSQL("INSERT INTO notes (title, note, created, modified, reminder_date) VALUES ('old', 'written in version 6', 1, 2, 0)");
		// The stored user version is what makes the helper treat this file as version 6 and
		// upgrade it.
		old.setVersion(6);
		old.close();

		// This first query opens the database and runs the upgrade. The projection names columns
		// that exist only after it.
		Cursor c = app.getContentResolver().query(Notes.CONTENT_URI,
		 new String[] { "title", "note", "nodeid", "api_pending_op", "owner_id" }, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("written in version 6", c.getString(1));
		// Migrated rows get node id "-1" as text, pending operation 1 and owner id -1.
		assertEquals("-1", c.getString(2));
		assertEquals(1, c.getInt(3));
		assertEquals(-1, c.getLong(4));
		c.close();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// All three flags are expected true after the upgrade. false is only the default used when
		// a key is missing.
		assertTrue(prefs.getBoolean("key_v7_migration_needed", false));
		assertTrue(prefs.getBoolean("key_v8_migration_needed", false));
		assertTrue(prefs.getBoolean("key_v9_migration_needed", false));
	}
}
