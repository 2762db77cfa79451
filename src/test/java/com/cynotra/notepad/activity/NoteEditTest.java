/*
 * Exercises the note editor activity through Robolectric. Notes are inserted with the content
 * resolver, the editor is opened with an action and a URI, and options menu items are chosen by id
 * through the menu helper. The lifecycle is driven by pause, stop and destroy to trigger saving.
 * Results are checked in the provider's rows, in the views, in started activities and services,
 * and in broadcasts. The static helpers note, open, menu and editor are shared with the reminder
 * tests.
 */
package com.cynotra.notepad.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.widget.EditText;

import com.cynotra.notepad.Notes;
import com.cynotra.notepad.R;
import com.cynotra.notepad.widget.NoteWidgetProvider;
import com.lorrebex.account.Account;
import com.lorrebex.sync.SyncService;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NoteEditTest {

	/**
	 * Gives each test its own directory for files shared from outside the app's storage.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = app.getContentResolver();

	/**
	 * Inserts a note row and returns its URI; owner_id and nodeid are stored as given, and the
	 * tests pass -1 and "-1" for notes the view test treats as the user's own.
	 */
	static Uri note(String title, String text, long ownerId, String nodeId) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("note", text);
		values.put("owner_id", ownerId);
		values.put("nodeid", nodeId);
		return RuntimeEnvironment.getApplication().getContentResolver().insert(Notes.CONTENT_URI, values);
	}

	static ActivityController<NoteEdit> open(String action, Uri uri) {
		// setup runs create, start and resume, so the returned controller's activity is already
		// showing the note.
		return Robolectric.buildActivity(NoteEdit.class, new Intent(action, uri)).setup();
	}

	// builds the options menu as the platform does and picks an item
	static RoboMenu menu(NoteEdit editor, int pick) {
		// Calling create and then prepare on a RoboMenu mirrors the platform, so visibility and
		// titles set in prepare are current; pick 0 only builds the menu, and a non-zero pick must
		// be an id the menu holds, since findItem otherwise returns null.
		RoboMenu menu = new RoboMenu(editor);
		editor.onCreateOptionsMenu(menu);
		editor.onPrepareOptionsMenu(menu);
		if (pick != 0) {
			editor.onOptionsItemSelected(menu.findItem(pick));
		}
		return menu;
	}

	static EditText editor(NoteEdit editor) {
		return (EditText) editor.findViewById(R.id.note);
	}

	/**
	 * Returns the requested columns of the first row as strings, or null when the URI matches no
	 * row; tests use the null to detect a deletion.
	 */
	private String[] row(Uri uri, String... columns) {
		Cursor c = resolver.query(uri, columns, null, null, null);
		String[] values = null;
		if (c.moveToFirst()) {
			values = new String[columns.length];
			for (int i = 0; i < columns.length; i++) {
				values[i] = c.getString(i);
			}
		}
		c.close();
		return values;
	}

	/**
	 * Counts all notes visible through the main content URI.
	 */
	private int count() {
		Cursor c = resolver.query(Notes.CONTENT_URI, new String[] { "_id" }, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void aNewNoteIsSavedWithItsFirstLineAsTitleAndAnEmptyOrDiscardedOneIsDropped() {
		ActivityController<NoteEdit> c = open(Intent.ACTION_INSERT, Notes.CONTENT_URI);
		// An insert shows the new-note caption until a title exists.
		assertEquals(app.getString(R.string.title_insert), c.get().titleView.getText().toString());
		editor(c.get()).setText("Shopping list\nmilk, eggs");
		// Saving happens in the lifecycle: finishing the controller stores the text, the first
		// line "Shopping list" becomes the title, and the full text stays in the note column.
		c.pause().stop().destroy();
		assertEquals(1, count());
		String[] saved = row(Notes.CONTENT_URI, "title", "note");
		assertEquals("Shopping list", saved[0]);
		assertEquals("Shopping list\nmilk, eggs", saved[1]);

		// Opening and closing with no text must leave the count at 1, because an empty new note is
		// not kept.
		open(Intent.ACTION_INSERT, Notes.CONTENT_URI).pause().stop().destroy();
		assertEquals(1, count());

		c = open(Intent.ACTION_INSERT, Notes.CONTENT_URI);
		editor(c.get()).setText("second thoughts");
		// Item 5 discards the new note and finishes the editor, so the later lifecycle does not
		// save "second thoughts".
		menu(c.get(), 5);
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
		assertEquals(1, count());
	}

	@Test
	public void editSavesUndoRestoresAndViewIsReadOnlyWithOwnerOnlyItems() {
		Uri uri = note("Plan", "first draft", -1, "-1");
		ActivityController<NoteEdit> c = open(Intent.ACTION_EDIT, uri);
		assertEquals("Plan", c.get().titleView.getText().toString());
		editor(c.get()).setText("second draft");
		// Closing the editor stores the changed text over the existing row.
		c.pause().stop().destroy();
		assertEquals("second draft", row(uri, "note")[0]);

		c = open(Intent.ACTION_EDIT, uri);
		editor(c.get()).setText("scribbles");
		// A pause alone writes the current text, as the row check right after shows.
		c.pause().resume();
		assertEquals("scribbles", row(uri, "note")[0]);
		// Item 1 finishes the editor and restores the text the note had when this editor opened
		// ("second draft"), undoing the paused save.
		menu(c.get(), 1);
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
		assertEquals("second draft", row(uri, "note")[0]);

		c = open("com.cynotra.intent.action.VIEW_NOTE", uri);
		// The view action shows the note read-only, with the text field disabled.
		assertFalse(editor(c.get()).isEnabled());
		RoboMenu own = menu(c.get(), 0);
		// For the user's own note, items 6, 4 and 2 are offered, the reminder and delete entries
		// among them.
		assertTrue(own.findItem(6).isVisible() && own.findItem(4).isVisible() && own.findItem(2).isVisible());
		c.pause().stop().destroy();

		// a note of another user is shown, and only shared
		Uri shared = note("Theirs", "not mine", 42, "n42");
		c = open("com.cynotra.intent.action.VIEW_NOTE", shared);
		RoboMenu other = menu(c.get(), 0);
		assertFalse(other.findItem(6).isVisible() || other.findItem(4).isVisible() || other.findItem(2).isVisible());
		assertTrue(other.findItem(7).isVisible());
	}

	@Test
	public void theTitleDialogStoresTheTitleAndShowsIt() {
		Uri uri = note("Old", "body", -1, "-1");
		ActivityController<NoteEdit> c = open(Intent.ACTION_EDIT, uri);
		// Item 3 opens a dialog with a text field for the title.
		menu(c.get(), 3);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.title_edit)).setText("Groceries");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Groceries", c.get().titleView.getText().toString());
		assertEquals("Groceries", row(uri, "title")[0]);
		// has_title becomes 1 once a title is given through the dialog.
		assertEquals("1", row(uri, "has_title")[0]);

		// a new note titled empty shows the new-note caption again
		c = open(Intent.ACTION_INSERT, Notes.CONTENT_URI);
		menu(c.get(), 3);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.title_edit)).setText("");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.title_insert), c.get().titleView.getText().toString());
	}

	@Test
	public void aConfirmedDeleteRemovesTheNoteItsShortcutAndRefreshesWidgets() {
		Uri uri = note("Old list", "done", -1, "node-7");
		ActivityController<NoteEdit> c = open(Intent.ACTION_EDIT, uri);
		// Item 2 asks for confirmation; the positive button deletes the note and finishes the
		// editor.
		menu(c.get(), 2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();

		// The note no longer appears through its own URI, but the show-deleted URI still returns
		// the row, with api_pending_op set to 2.
		assertNull(row(uri, "_id"));
		Cursor marked = resolver.query(Notes.SHOW_DELETED_URI, new String[] { "api_pending_op" },
				"_id = ?", new String[] { uri.getLastPathSegment() }, null);
		marked.moveToFirst();
		assertEquals(2, marked.getInt(0));
		marked.close();

		// The last UNINSTALL_SHORTCUT broadcast is kept; it must carry the note's title and an
		// intent pointing at the note's URI.
		Intent shortcut = null;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if ("com.android.launcher.action.UNINSTALL_SHORTCUT".equals(i.getAction())) {
				shortcut = i;
			}
		}
		assertEquals("Old list", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertEquals(uri, ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getData());
		boolean widgets = false;
		// Drains every started service, noting whether the widget update service was among them.
		for (Intent started = shadowOf(app).getNextStartedService(); started != null;
				started = shadowOf(app).getNextStartedService()) {
			widgets |= NoteWidgetProvider.UpdateService.class.getName().equals(started.getComponent().getClassName());
		}
		assertTrue(widgets);
	}

	@Test
	public void shareSendsTheTitleAsSubjectAndTheTextThroughAChooser() {
		Uri uri = note("Recipe", "flour, water", -1, "-1");
		ActivityController<NoteEdit> c = open(Intent.ACTION_EDIT, uri);
		// Item 7 hands the note to the SendNote activity, which wraps a plain-text send intent in
		// a chooser and finishes.
		menu(c.get(), 7);
		Intent send = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(SendNote.class.getName(), send.getComponent().getClassName());

		SendNote sender = Robolectric.buildActivity(SendNote.class, send).setup().get();
		Intent chooser = shadowOf(sender).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", target.getType());
		// The subject is the title formatted into the subject string resource; the body is the
		// note text.
		assertEquals(String.format(app.getString(R.string.title_email_subject), "Recipe"),
				target.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("flour, water", target.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(sender.isFinishing());
	}

	@Test
	public void sharedTextAndFilesBecomeNotesButAppDataIsRefused() throws Exception {
		Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "Call Bob\nabout the boat");
		NoteEdit fromText = Robolectric.buildActivity(NoteEdit.class, text).setup().get();
		assertEquals("Call Bob\nabout the boat", editor(fromText).getText().toString());
		// The created note's URI comes back as the action string of the editor's result intent.
		Uri made = Uri.parse(shadowOf(fromText).getResultIntent().getAction());
		// As with typed notes, the first line becomes the title and has_title is 1.
		assertEquals("Call Bob", row(made, "title")[0]);
		assertEquals("1", row(made, "has_title")[0]);

		File outside = tmp.newFile("trip.txt");
		FileWriter w = new FileWriter(outside);
		w.write("Trip\npassport");
		w.close();
		Intent file = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(outside));
		NoteEdit fromFile = Robolectric.buildActivity(NoteEdit.class, file).setup().get();
		// A file outside the app's storage is read into the editor; only the start of the text is
		// checked.
		assertTrue(editor(fromFile).getText().toString().startsWith("Trip\npassport"));

		// A file in the app's own files directory is refused with the cannot-read toast naming its
		// path, and its contents never reach the editor.
		File inside = new File(app.getFilesDir(), "secret.txt");
		w = new FileWriter(inside);
		w.write("private data");
		w.close();
		Intent refused = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(inside));
		NoteEdit fromInside = Robolectric.buildActivity(NoteEdit.class, refused).setup().get();
		assertEquals(String.format(app.getString(R.string.error_cannot_read_file), inside.getPath()),
				ShadowToast.getTextOfLatestToast());
		assertFalse(editor(fromInside).getText().toString().contains("private data"));
	}

	@Test
	public void theEditorAppliesThemeLinesFontAndAutoLinkSettings() {
		// These preferences select the pink theme, no ruled lines, the large font, the monospace
		// family and automatic links.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("themes_preference", "pink")
				.putBoolean("line_preference", false)
				.putString("font_size_preference", "large")
				.putString("font_family_preference", "mono")
				.putBoolean("auto_link_preference", true).commit();
		NoteEdit edit = open(Intent.ACTION_INSERT, Notes.CONTENT_URI).get();
		EditText text = editor(edit);
		// The lined EditText is still used with lines turned off; the choice lands in the static
		// showLines field instead.
		assertTrue(text instanceof NoteEdit.LinedEditText);
		int pink = app.getResources().getColor(R.color.pink);
		int red = app.getResources().getColor(R.color.red);
		// The pink theme pairs a pink background with red text and red lines.
		assertEquals(pink, ((ColorDrawable) text.getBackground()).getColor());
		assertEquals(red, text.getCurrentTextColor());
		assertEquals(red, NoteEdit.lineColor);
		assertFalse(NoteEdit.showLines);
		// "large" maps to 35 scaled pixels, so the expected size in pixels is 35 times the scaled
		// density; the 0.01 tolerance absorbs float rounding.
		assertEquals(35 * app.getResources().getDisplayMetrics().scaledDensity, text.getTextSize(), 0.01);
		assertEquals(Typeface.MONOSPACE, text.getTypeface());
		// Auto-linking covers web URLs, email addresses, map addresses and phone numbers.
		assertEquals(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES | Linkify.PHONE_NUMBERS,
				text.getAutoLinkMask());
	}

	@Test
	public void aSaveStartsASyncOnlyForASignedInUserWithSyncOn() {
		Uri uri = note("Sync me", "v1", -1, "-1");
		ActivityController<NoteEdit> c = open(Intent.ACTION_EDIT, uri);
		editor(c.get()).setText("v2");
		c.pause();
		// With no signed-in account, a save starts no sync.
		assertFalse(syncStarted());

		// sync is on for a new account until the settings turn it off
		Account account = Account.create(app);
		// An account counts as signed in once it has a login type and an auth token and has been
		// saved.
		account.loginType = "snaptic";
		account.authToken = "token";
		account.save();
		// Resuming between edits lets the next pause save again, which is when sync is checked.
		c.resume();
		editor(c.get()).setText("v3");
		c.pause();
		assertTrue(syncStarted());

		// With the sync preference explicitly false, saves stop starting syncs even for a
		// signed-in user.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sync_enable_preference", false).commit();
		c.resume();
		editor(c.get()).setText("v4");
		c.pause();
		assertFalse(syncStarted());
	}

	/**
	 * Drains the whole queue of started services, so each call reports only the starts since the
	 * previous call; it returns true if any of them was the sync service with the SYNC action.
	 */
	private boolean syncStarted() {
		boolean sync = false;
		for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
			sync |= SyncService.class.getName().equals(i.getComponent().getClassName())
					&& "com.cynotra.intent.action.SYNC".equals(i.getAction());
		}
		return sync;
	}
}
