/*
 * Runs the notes content provider through the application's ContentResolver under Robolectric. It
 * covers inserting, editing and deleting notes, the pending-operation flag kept for sync, hash
 * labels taken from note text, paths scoped to a label, the silent and node-id paths, search
 * suggestions, the live folder and the backup tables. The private helpers insert, count, pendingOp
 * and labelId wrap single resolver calls and close their cursors. Every count assertion expects
 * the provider to hold only the rows inserted earlier in the same test method.
 */
package com.cynotra.notepad.dataprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.LiveFolders;
import android.widget.ListView;

import com.cynotra.notepad.Labels;
import com.cynotra.notepad.Notes;
import com.cynotra.notepad.activity.NoteList;
import com.cynotra.notepad.activity.NoteListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

	/**
	 * JUnit builds a new instance for each test method, so these two fields are set up again for
	 * every test.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = app.getContentResolver();

	/**
	 * Returns the URI the provider assigns to the new note. The other helpers and the tests read
	 * the row id back from its last segment with ContentUris.parseId.
	 */
	private Uri insert(String title, String note) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("note", note);
		return resolver.insert(Notes.CONTENT_URI, values);
	}

	/**
	 * The selection is passed verbatim with no arguments, so callers quote their literals inline,
	 * as in "title = 'local'". The int row count is widened to long.
	 */
	private long count(Uri uri, String where) {
		Cursor c = resolver.query(uri, new String[] { "_id" }, where, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/**
	 * Reads through SHOW_DELETED_URI rather than the note's own URI, because a deleted synced note
	 * is hidden from the normal paths but keeps its row. This is what lets the flag be read after
	 * the delete below. The row must exist: on an empty cursor moveToFirst fails and getInt
	 * throws. Values seen in these tests are 1 after an insert or edit, 0 after the silent update,
	 * and 2 after deleting a synced note.
	 */
	private int pendingOp(Uri uri) {
		Cursor c = resolver.query(Notes.SHOW_DELETED_URI, new String[] { "api_pending_op" }, "_id = " + ContentUris.parseId(uri), null, null);
		c.moveToFirst();
		int op = c.getInt(0);
		c.close();
		return op;
	}

	@Test
	public void insertUpdateAndDeleteKeepPendingOps() {
		// A freshly inserted note comes back with pending operation 1.
		Uri local = insert("local", "never synced");
		assertEquals(1, pendingOp(local));

		Uri synced = insert("synced", "on the server");
		// The update goes through SILENT_URI, the way a sync would record a note the server
		// accepted. It sets a node id and clears the flag to 0. An update on the plain note URI
		// sets the flag back to 1, as the edit below shows.
		ContentValues silent = new ContentValues();
		silent.put("nodeid", "n1");
		silent.put("api_pending_op", 0);
		resolver.update(ContentUris.withAppendedId(Notes.SILENT_URI, ContentUris.parseId(synced)), silent, null, null);
		assertEquals(0, pendingOp(synced));

		ContentValues edit = new ContentValues();
		edit.put("note", "edited");
		// update returns the number of rows it changed, here the one note.
		assertEquals(1, resolver.update(synced, edit, null, null));
		assertEquals(1, pendingOp(synced));

		// a note the server never had is dropped; a synced one is marked for the server and hidden
		resolver.delete(local, null, null);
		resolver.delete(synced, null, null);
		// The note that was never synced is removed outright, so even the show-deleted path finds
		// no row titled 'local'.
		assertEquals(0, count(Notes.SHOW_DELETED_URI, "title = 'local'"));
		assertEquals(2, pendingOp(synced));
		// The synced note is now missing from the list and from its own URI, yet pendingOp above
		// still reads its row with flag 2.
		assertEquals(0, count(Notes.CONTENT_URI, null));
		assertEquals(0, count(synced, null));
	}

	@Test
	public void hashLabelsAreLinkedAndOrphansRemoved() {
		// Labels are the words starting with '#' in the note text. The shared #eggs gives one row,
		// so the two notes yield 2 labels, not 3.
		Uri note = insert("shopping", "buy #milk and #eggs");
		Uri other = insert("breakfast", "#eggs again");
		assertEquals(2, count(Labels.CONTENT_URI, null));

		Cursor labels = resolver.query(Labels.CONTENT_URI, new String[] { "_id" }, "title = '#milk'", null, null);
		labels.moveToFirst();
		long milk = labels.getLong(0);
		labels.close();
		// The path labels/<id>/notes lists the notes linked to that label. Only "shopping"
		// mentions #milk.
		Cursor linked = resolver.query(Uri.parse(Labels.CONTENT_URI + "/" + milk + "/notes"), new String[] { "_id", "title" }, null, null, null);
		assertEquals(1, linked.getCount());
		linked.moveToFirst();
		assertEquals(ContentUris.parseId(note), linked.getLong(0));
		linked.close();

		ContentValues edit = new ContentValues();
		edit.put("note", "buy #eggs only");
		// Once the text no longer mentions #milk, the link goes, and so does the label row,
		// because no note uses it any more.
		resolver.update(note, edit, null, null);
		assertEquals(0, count(Labels.CONTENT_URI, "title = '#milk'"));

		// #eggs is still used by the other note after this one lets it go
		resolver.delete(note, null, null);
		assertEquals(1, count(Labels.CONTENT_URI, "title = '#eggs'"));
		// Deleting the last note that mentions #eggs leaves no labels at all.
		resolver.delete(other, null, null);
		assertEquals(0, count(Labels.CONTENT_URI, null));
	}

	@Test
	public void labelPathsAddLinkRetitleAndDeleteOnlyTheirRows() {
		Uri note = insert("shopping", "buy #milk");
		insert("breakfast", "#eggs");
		// The notes path of the #milk label, built from the id that labelId looks up by exact
		// title.
		Uri milk = Uri.parse(Labels.CONTENT_URI + "/" + labelId("#milk") + "/notes");

		// a note added under a label is linked to it and addressed under it
		ContentValues values = new ContentValues();
		values.put("note", "oat drink");
		// A note inserted through a label's notes path is linked to that label even though its
		// text has no '#' word. Its returned URI is nested under that path, ending in the new row
		// id.
		Uri added = resolver.insert(milk, values);
		assertEquals(milk + "/" + ContentUris.parseId(added), added.toString());
		// The two notes are the original "shopping" and the added "oat drink".
		assertEquals(2, count(milk, null));

		// a new title through the label keeps the note's labels
		values = new ContentValues();
		values.put("title", "groceries");
		// Updating only the title through the label path keeps both links to #milk.
		resolver.update(Uri.parse(milk + "/" + ContentUris.parseId(note)), values, null, null);
		assertEquals(2, count(milk, null));

		// A selection on the labels URI deletes just the #eggs row. The #milk label and its two
		// notes are untouched.
		assertEquals(1, resolver.delete(Labels.CONTENT_URI, "title = '#eggs'", null));
		assertEquals(1, count(Labels.CONTENT_URI, null));
		assertEquals(2, count(milk, null));
	}

	@Test
	public void nodeIdUpdatesAndTheBulkSilentDeleteReachOnlyTheirNotes() {
		Uri kept = insert("kept", "#one");
		insert("dropped", "#two");
		// no note has this node id, though a note has it as _id
		ContentValues edit = new ContentValues();
		edit.put("note", "#three");
		// NODE_ID_URI matches its last segment against the node id column, not _id. The note's _id
		// used as a node id matches no note, so the update returns 0 and the labels stay as they
		// were.
		assertEquals(0, resolver.update(Uri.withAppendedPath(Notes.NODE_ID_URI, kept.getLastPathSegment()), edit, null, null));
		assertEquals(1, count(Labels.CONTENT_URI, "title = '#one'"));
		assertEquals(0, count(Labels.CONTENT_URI, "title = '#three'"));

		// SILENT_DELETE_URI takes a selection and removes the matched note. The #two label, which
		// nothing else uses, goes with it.
		assertEquals(1, resolver.delete(Notes.SILENT_DELETE_URI, "title = 'dropped'", null));
		assertEquals(1, count(Notes.CONTENT_URI, null));
		assertEquals(0, count(Labels.CONTENT_URI, "title = '#two'"));
	}

	/**
	 * Matches the title through a selection argument. The label must exist, or getLong on the
	 * empty cursor throws.
	 */
	private long labelId(String title) {
		Cursor c = resolver.query(Labels.CONTENT_URI, new String[] { "_id" }, "title = ?", new String[] { title }, null);
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		return id;
	}

	@Test
	public void theSystemSearchSuggestsNotesOpensThePickedOneAndFiltersTheList() throws Exception {
		Uri note = insert("Groceries", "apples, pears");
		insert("Work", "meeting at ten");

		// the searchable configuration, found as the system finds it
		PackageManager pm = app.getPackageManager();
		// Reads the android.app.searchable meta-data of the NoteList activity from the package
		// manager, the way the system finds it.
		XmlResourceParser searchable = pm.getActivityInfo(new ComponentName(app, NoteList.class),
				PackageManager.GET_META_DATA).loadXmlMetaData(pm, "android.app.searchable");
		// Skips the document-start event so the parser stands on the root searchable element. The
		// loop body is empty on purpose.
		while (searchable.next() != XmlResourceParser.START_TAG) {
		}
		String ns = "http://schemas.android.com/apk/res/android";
		// The label attribute must be a resource reference, which gives a non-zero resource id.
		assertTrue(searchable.getAttributeResourceValue(ns, "label", 0) != 0);
		// The suggestion URI is the configured authority followed by SearchManager's query path.
		// The search text is appended as one more segment.
		String suggestions = "content://" + searchable.getAttributeValue(ns, "searchSuggestAuthority") + "/" + SearchManager.SUGGEST_URI_PATH_QUERY;

		// "pear" occurs only in "apples, pears", so the single suggestion is the Groceries note.
		Cursor suggest = resolver.query(Uri.parse(suggestions + "/pear"), null, null, null, null);
		assertEquals(1, suggest.getCount());
		suggest.moveToFirst();
		assertEquals("Groceries", suggest.getString(suggest.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		// Rebuilds the intent the system sends for a picked suggestion. It uses the configured
		// action and data base, with the suggestion's intent-data id appended as the last path
		// segment.
		Intent picked = new Intent(searchable.getAttributeValue(ns, "searchSuggestIntentAction"), Uri.parse(searchable.getAttributeValue(ns, "searchSuggestIntentData")
				+ "/" + suggest.getString(suggest.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID))), app, NoteList.class);
		suggest.close();
		// Without a query segment the provider answers with a null cursor rather than an empty
		// one.
		assertNull(resolver.query(Uri.parse(suggestions), null, null, null, null));

		// Given the picked suggestion, NoteList starts a VIEW_NOTE activity on the note's own URI.
		Robolectric.buildActivity(NoteList.class, picked).setup();
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals("com.cynotra.intent.action.VIEW_NOTE", view.getAction());
		assertEquals(note, view.getData());

		// a submitted query opens the list filtered by it
		Robolectric.buildActivity(NoteList.class, new Intent(Intent.ACTION_SEARCH, null, app, NoteList.class).putExtra(SearchManager.QUERY, "work")).setup();
		// The two preferences are committed before NoteListActivity is built below, so its setup
		// already sees them.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("preferences_labels_rebuilt", true)
				.putBoolean("preferences_show_shutdown_notice", false).commit();
		// Runs the activity NoteList started for the submitted search, with that same intent.
		ListView list = Robolectric.buildActivity(NoteListActivity.class, shadowOf(app).getNextStartedActivity()).setup().get().getListView();
		// The list fills asynchronously. The loop idles the main looper and sleeps, up to 200
		// rounds of 25 ms, until just one row shows: the "Work" note, matched by "work" despite
		// the case.
		for (int i = 0; i < 200 && list.getAdapter().getCount() != 1; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void theLiveFolderListsTheNotes() {
		insert("Groceries", "apples, pears");
		insert("Work", "meeting at ten");

		// The live folder asks only for the _ID and NAME columns. Both notes are listed, and the
		// later-inserted "Work" comes first.
		Cursor folder = resolver.query(Uri.parse("content://com.cynotra.provider.AKNotepad/live_folders/notes"), new String[] { LiveFolders._ID, LiveFolders.NAME }, null, null, null);
		assertEquals(2, folder.getCount());
		folder.moveToFirst();
		assertEquals("Work", folder.getString(1));
		folder.close();
	}

	@Test
	public void backupRestoreAndClear() {
		insert("kept", "before the backup #tag");
		// Opens the database directly through DatabaseHelper. The static backup calls below act on
		// this handle, and their effects show up through the resolver.
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		// The snapshot holds only the "kept" note and its #tag label.
		DatabaseHelper.backupTables(db);
		insert("later", "after the backup");
		resolver.delete(Notes.CONTENT_URI, "title = 'kept'", null);
		// Later inserts and deletes leave the backup table at its one row.
		assertEquals(1, count(Notes.BACKUP_URI, null));

		// Restoring replaces the current notes with the snapshot: "kept" returns, "later" is gone,
		// and the #tag label is back.
		DatabaseHelper.restoreTables(db);
		assertEquals(1, count(Notes.CONTENT_URI, "title = 'kept'"));
		assertFalse(count(Notes.CONTENT_URI, "title = 'later'") > 0);
		assertEquals(1, count(Labels.CONTENT_URI, "title = '#tag'"));

		// Clearing empties the backup tables but leaves the live notes in place.
		DatabaseHelper.clearBackups(db);
		assertEquals(0, count(Notes.BACKUP_URI, null));
		assertTrue(count(Notes.CONTENT_URI, null) > 0);
	}
}
