package com.lorrebex.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.cynotra.notepad.Notes;
import com.lorrebex.server.NotesServerRule;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
	@Rule
	public NotesServerRule server = new NotesServerRule();

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void newNoteIsUploadedAndServerChangesComeDown() throws Exception {
		server.signIn("ann@example.com", "secret1");
		long id = insert("first note");
		sync("com.cynotra.intent.action.SYNC");
		String nodeId = local(id)[0];
		assertNotEquals("-1", nodeId);
		assertEquals("0", local(id)[2]);
		Map<String, JSONObject> notes = server.get().notes("ann@example.com");
		assertEquals("first note", notes.get(nodeId).getString("text"));
	}

	private long insert(String text) {
		ContentValues values = new ContentValues();
		values.put("note", text);
		return ContentUris.parseId(app.getContentResolver().insert(Notes.CONTENT_URI, values));
	}

	/** nodeid, note, api_pending_op of the row, or null when it is gone. */
	private String[] local(long id) {
		Cursor c = app.getContentResolver().query(Notes.SHOW_DELETED_URI,
				new String[] { "nodeid", "note", "api_pending_op" }, "_id = ?", new String[] { Long.toString(id) }, null);
		String[] row = c.moveToFirst() ? new String[] { c.getString(0), c.getString(1), c.getString(2) } : null;
		c.close();
		return row;
	}

	private void sync(String action) throws Exception {
		Intent intent = new Intent(action);
		ServiceController<SyncService> controller = Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1);
		for (int i = 0; i < 200 && !shadowOf(controller.get()).isStoppedBySelf(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		controller.destroy();
	}
}
