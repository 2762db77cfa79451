/*
 * Tests ExportImportNotes and GetFolderPath under Robolectric, with external storage pointed at a
 * temp directory. Export writes each note as a text file into a new timestamped folder under
 * EXPORT_DIRECTORY and reports success or failure in task_info. Import first starts the folder
 * picker for a result. It then makes a note of each .txt file in the chosen folder and shows a
 * toast for each unreadable one. The picker shows the current path in a header and lists folders
 * and files, with "." for the current folder and ".." for its parent. It returns folderPath from
 * its options menu or from the long-press menu. Notes are written and queried through the provider
 * at NOTES.
 */
package com.cynotra.notepad.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cynotra.notepad.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExportImportNotesTest {
	/**
	 * Content URI of the notes table, used for inserts, queries and the intents' data.
	 */
	private static final Uri NOTES = Uri.parse("content://com.cynotra.provider.AKNotepad/notes");
	// The activities read the storage path once per class load, so every test uses the same one.
	private static Path storage;

	@Before
	public void mountStorage() throws Exception {
		// All tests share this directory, so files from earlier tests stay in it. The export tests
		// therefore move old exports aside with freshExportDirectory.
		if (storage == null) storage = Files.createTempDirectory("issue6-storage");
		ShadowEnvironment.setExternalStorageDirectory(storage);
	}

	private static String str(int id, Object... args) {
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	private static void addNote(String title, String note) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("note", note);
		RuntimeEnvironment.getApplication().getContentResolver().insert(NOTES, values);
	}

	private static ExportImportNotes start(String action) {
		return Robolectric.buildActivity(ExportImportNotes.class, new Intent(action, NOTES)).setup().get();
	}

	/** Runs the main looper until the worker thread has posted its status, and returns it. */
	private static String status(ExportImportNotes activity) throws InterruptedException {
		TextView info = activity.findViewById(R.id.task_info);
		// Waits up to 500 rounds of 10 ms. It stops once statusMessage is set and task_info shows
		// the same text, which means the worker's post has run on the main looper.
		for (int i = 0; i < 500 && (activity.statusMessage == null
				|| !activity.statusMessage.equals(info.getText().toString())); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return info.getText().toString();
	}

	/** Moves earlier exports aside, so that this test sees only its own folders. */
	private static File freshExportDirectory() {
		File dir = new File(ExportImportNotes.EXPORT_DIRECTORY);
		// The old folder is renamed with a nanoTime suffix. The returned File still names the
		// original path, which is now free, so only folders made after this call show up there.
		dir.renameTo(new File(dir.getPath() + System.nanoTime()));
		return dir;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void exportWritesEveryNoteToANewTimestampedFolder() throws Exception {
		Intent intent = new Intent("com.android.intent.action.EXPORT", NOTES);
		// The MIME type is taken from the provider, so the resolve check below covers the action
		// together with the type the provider reports for NOTES.
		intent.setType(RuntimeEnvironment.getApplication().getContentResolver().getType(NOTES));
		assertEquals(ExportImportNotes.class.getName(), RuntimeEnvironment.getApplication()
				.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		addNote("To do: a/b?", "To do: a/b?\nmilk");
		addNote("Plain", "Plain text");
		File exportDir = freshExportDirectory();
		ExportImportNotes activity = start("com.android.intent.action.EXPORT");
		assertEquals(str(R.string.message_export_succesful), status(activity));
		File[] batches = exportDir.listFiles();
		assertEquals(1, batches.length);
		// The folder name is four digits, then two, then two, joined by dashes, then six digits
		// with no separators.
		assertTrue(batches[0].getName().matches("\\d{4}-\\d\\d-\\d\\d-\\d{6}"));
		String[] names = batches[0].list();
		Arrays.sort(names);
		// In a title, ':', '/' and '?' each become '_' and ".txt" is added, so "To do: a/b?" gives
		// "To do_ a_b_.txt". The file holds the whole note text.
		assertEquals(Arrays.asList("Plain.txt", "To do_ a_b_.txt"), Arrays.asList(names));
		assertEquals("To do: a/b?\nmilk", read(new File(batches[0], "To do_ a_b_.txt")));
	}

	@Test
	public void exportWithoutNotesOrFolderIsUnsuccessful() throws Exception {
		// First case: this test has no notes yet, so the export fails even though the folder path
		// is free.
		freshExportDirectory();
		assertEquals(str(R.string.message_export_unsuccesful),
				status(start("com.android.intent.action.EXPORT")));
		addNote("Kept", "Kept");
		// Second case: a plain file now sits at the export directory path, so the folder cannot be
		// made and the export fails even with a note present.
		File blocked = freshExportDirectory();
		assertTrue(blocked.createNewFile());
		assertEquals(str(R.string.message_export_unsuccesful),
				status(start("com.android.intent.action.EXPORT")));
		// The file is removed so that later tests can create the export folder.
		assertTrue(blocked.delete());
	}

	@Test
	public void importMakesANoteOfEveryTextFileAndReportsUnreadableOnes() throws Exception {
		File folder = Files.createTempDirectory(storage, "import").toFile();
		Files.write(new File(folder, "list.txt").toPath(), "Shopping list\nmilk".getBytes("UTF-8"));
		Files.write(new File(folder, "other.txt").toPath(), "Other".getBytes("UTF-8"));
		Files.write(new File(folder, "skip.md").toPath(), "Skipped".getBytes("UTF-8"));
		// A directory named broken.txt passes the .txt check but cannot be read, which produces
		// the error toast. skip.md is not a .txt file, so it is not imported.
		assertTrue(new File(folder, "broken.txt").mkdir());

		ExportImportNotes activity = start("com.android.intent.action.IMPORT");
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(GetFolderPath.class.getName(), RuntimeEnvironment.getApplication()
				.getPackageManager().resolveActivity(picker, 0).activityInfo.name);
		assertEquals(str(R.string.title_pick_import_folder), picker.getStringExtra("activityTitle"));
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra("folderPath", folder.getPath()));

		// One unreadable file makes the whole import report failure, yet the two readable files
		// are still imported, as the count below shows.
		assertEquals(str(R.string.message_import_unsuccesful), status(activity));
		assertTrue(ShadowToast.showedToast(str(R.string.error_cannot_read_file, "broken.txt")));
		Cursor cursor = activity.getContentResolver().query(NOTES,
				new String[] { "title", "note" }, null, null, "title");
		assertEquals(2, cursor.getCount());
		cursor.moveToFirst();
		// Rows are sorted by title. A title is the first line of the file, so "Shopping
		// list\nmilk" gives the title "Shopping list", while the note keeps the full text.
		assertEquals("Other", cursor.getString(0));
		cursor.moveToNext();
		assertEquals("Shopping list", cursor.getString(0));
		assertTrue(cursor.getString(1).startsWith("Shopping list"));
		cursor.close();
	}

	@Test
	public void cancellingThePickerClosesTheImportScreen() {
		ExportImportNotes activity = start("com.android.intent.action.IMPORT");
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		// A cancelled picker leaves nothing to import, so the screen closes.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing());
	}

	private static String header(GetFolderPath picker) {
		return ((TextView) picker.findViewById(R.id.current_directory_info)).getText().toString();
	}

	/** List position of the entry shown as label (the header takes position 0). */
	private static int position(GetFolderPath picker, String label) {
		ListAdapter adapter = picker.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Labels are compared with the adapter items exactly, so folder and file entries are
			// found with their leading "/".
			if (label.equals(adapter.getItem(i))) return i;
		}
		return -1;
	}

	private static void click(GetFolderPath picker, String label) {
		shadowOf(picker.getListView()).performItemClick(position(picker, label));
	}

	@Test
	public void folderPickerNavigatesAndReturnsTheFolderPicked() throws Exception {
		String root = storage.toString();
		assertTrue(new File(root, "pick/sub").mkdirs());
		assertTrue(new File(root, "pick/file.txt").createNewFile());
		Intent intent = new Intent("com.android.intent.action.GET_FOLDER_PATH");
		GetFolderPath picker = Robolectric.buildActivity(GetFolderPath.class, intent).setup().get();
		assertEquals(str(R.string.current_directory_info_prefix, root), header(picker));
		// At the storage root the list has no "." entry.
		assertEquals(-1, position(picker, "."));

		click(picker, "/pick");
		assertEquals(str(R.string.current_directory_info_prefix, root + "/pick"), header(picker));
		assertTrue(new File(root, "pick/new").mkdir());
		// Clicking "." reloads the current folder, so the "new" folder, made after the list was
		// first filled, now appears.
		click(picker, ".");
		assertTrue(position(picker, "/new") > 0);
		// Clicking a file does not navigate; it shows the folder-only alert, and the next click
		// still works in the same folder.
		click(picker, "/file.txt");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.alert_folder_only_title), shadowOf(alert).getTitle());
		click(picker, "/sub");
		assertEquals(str(R.string.current_directory_info_prefix, root + "/pick/sub"), header(picker));
		click(picker, "..");
		assertEquals(str(R.string.current_directory_info_prefix, root + "/pick"), header(picker));

		// Options menu item 1 returns the current folder, root/pick after the ".." click, as
		// folderPath and finishes the picker.
		assertTrue(picker.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 1, 0));
		assertEquals(root + "/pick", shadowOf(picker).getResultIntent().getStringExtra("folderPath"));
		assertTrue(picker.isFinishing());

		picker = Robolectric.buildActivity(GetFolderPath.class, intent).setup().get();
		ListView list = picker.getListView();
		// Idling lets the list lay out its children before getChildAt. The child index is the list
		// position minus the first visible position.
		shadowOf(Looper.getMainLooper()).idle();
		int pick = position(picker, "/pick");
		assertTrue(list.showContextMenuForChild(list.getChildAt(pick - list.getFirstVisiblePosition())));
		// The first item of the long-press menu picks the folder that was pressed, without
		// navigating into it first.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(root + "/pick", shadowOf(picker).getResultIntent().getStringExtra("folderPath"));
	}

	@Test
	public void longPressingTheCurrentFolderPicksItAndAFileIsNotPicked() throws Exception {
		String root = storage.toString();
		assertTrue(new File(root, "dot").mkdir());
		assertTrue(new File(root, "dot/file.txt").createNewFile());
		GetFolderPath picker = Robolectric.buildActivity(GetFolderPath.class,
				new Intent("com.android.intent.action.GET_FOLDER_PATH")).setup().get();
		click(picker, "/dot");
		ListView list = picker.getListView();
		shadowOf(Looper.getMainLooper()).idle();
		// Long-pressing "." picks the current folder. The later long press on the file does not
		// replace that result, so folderPath stays root/dot.
		for (String label : new String[] { ".", "/file.txt" }) {
			list.showContextMenuForChild(list.getChildAt(position(picker, label) - list.getFirstVisiblePosition()));
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		}
		assertEquals(root + "/dot", shadowOf(picker).getResultIntent().getStringExtra("folderPath"));
	}
}
