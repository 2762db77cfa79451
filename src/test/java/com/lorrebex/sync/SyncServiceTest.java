/*
 * Exercises SyncService end to end against the test notes server. Each test writes notes through
 * the Notes provider, then runs sync() to start the service and wait until it stops itself. It
 * then compares the local row with what the server holds. The local row is read as nodeid, note
 * text and api_pending_op. The tests expect nodeid -1 before a note is uploaded, pending op 0
 * after a clean sync, 1 for a new note not yet sent, and 2 for a note deleted locally but not yet
 * on the server.
 */
package com.lorrebex.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.cynotra.notepad.Notes;
import com.lorrebex.account.Account;
import com.lorrebex.server.NotesServerRule;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
	private static final String ANN = "ann@example.com";

	@Rule
	public NotesServerRule server = new NotesServerRule();

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void newNoteGoesUpAndServerChangesAndDeletionsComeDown() throws Exception {
		server.signIn(ANN, "secret1");
		long id = insert("first note");
		sync();
		String nodeId = local(id)[0];
		assertNotEquals("-1", nodeId);
		assertEquals("0", local(id)[2]);
		assertEquals("first note", server.get().notes(ANN).get(nodeId).getString("text"));
		// After a finished sync the syncing flag is false, and the last broadcast reports that the
		// sync stopped, in the SYNC mode.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sync_service_syncing", true));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent last = sent.get(sent.size() - 1);
		assertEquals("com.cynotra.intent.action.SYNC_STATE", last.getAction());
		assertFalse(last.getBooleanExtra("com.cynotra.intent.extra.SYNC_STATE", true));
		assertEquals("com.cynotra.intent.action.SYNC", last.getStringExtra("com.cynotra.intent.extra.SYNC_MODE"));

		server.get().editNote(ANN, nodeId, "changed on the server");
		sync();
		assertEquals("changed on the server", local(id)[1]);

		server.get().deleteNote(ANN, nodeId);
		sync();
		// A note removed on the server loses its local row altogether, even from the view that
		// shows deleted rows.
		assertNull(local(id));

		// a new note the server refuses as unknown is dropped alone; the other new note goes up
		insert("refused");
		insert("goes up");
		// The fault answers the next request to /v3/notes, whatever its method. One of the two
		// uploads gets 404 and is dropped while the other still goes up. The server therefore ends
		// with one note, since the first note was deleted above.
		server.get().failNext("/v3/notes", 404, "{\"status\":\"error\"}");
		sync();
		assertEquals(1, server.get().notes(ANN).size());
	}

	@Test
	public void localDeletionReachesServerAndConflictKeepsLocalEdit() throws Exception {
		server.signIn(ANN, "secret1");
		long deleted = insert("to delete");
		long edited = insert("to edit");
		sync();
		String editedNode = local(edited)[0];
		app.getContentResolver().delete(ContentUris.withAppendedId(Notes.CONTENT_URI, deleted), null, null);
		// A local delete keeps the row, marked 2, until the sync tells the server.
		assertEquals("2", local(deleted)[2]);
		ContentValues values = new ContentValues();
		values.put("note", "local edit");
		app.getContentResolver().update(ContentUris.withAppendedId(Notes.CONTENT_URI, edited), values, null, null);
		// Both sides changed the same note since the last sync; the test expects the local edit to
		// win and be sent to the server.
		server.get().editNote(ANN, editedNode, "server edit");
		sync();
		assertNull(local(deleted));
		assertEquals("local edit", local(edited)[1]);
		assertEquals("0", local(edited)[2]);
		Map<String, JSONObject> notes = server.get().notes(ANN);
		assertEquals(1, notes.size());
		assertEquals("local edit", notes.get(editedNode).getString("text"));
	}

	@Test
	public void noteGoneOnServerIsUploadedAgainAndOverQuotaKeepsNotePending() throws Exception {
		server.signIn(ANN, "secret1");
		long id = insert("orphan");
		sync();
		String first = local(id)[0];
		server.get().deleteNote(ANN, first);
		ContentValues values = new ContentValues();
		values.put("note", "orphan edited");
		app.getContentResolver().update(ContentUris.withAppendedId(Notes.CONTENT_URI, id), values, null, null);
		sync();
		// The re-uploaded note is looked up by its text. It must carry a new node id, since its
		// old one no longer exists on the server.
		Cursor c = app.getContentResolver().query(Notes.CONTENT_URI, new String[] { "nodeid" }, "note = ?", new String[] { "orphan edited" }, null);
		assertTrue(c.moveToFirst());
		String second = c.getString(0);
		c.close();
		assertNotEquals(first, second);
		assertEquals("orphan edited", server.get().notes(ANN).get(second).getString("text"));

		// With a limit of 0, any upload of non-empty text passes the limit, because period usage
		// plus size is above 0. The server answers 402, and the note stays unsent with pending op
		// 1.
		server.get().setPeriodLimit(ANN, 0);
		long pending = insert("over quota");
		sync();
		assertEquals("-1", local(pending)[0]);
		assertEquals("1", local(pending)[2]);
		assertEquals(1, server.get().notes(ANN).size());
	}

	@Test
	public void nothingIsSentOfflineOrSignedOut() throws Exception {
		// The account exists on the server but is not stored on the device, so the first sync has
		// no account to sync for. The second sync runs signed in but offline.
		server.createAccount(ANN, "secret1");
		long id = insert("stays here");
		sync();
		server.signIn("bea@example.com", "secret2");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(null);
		sync();
		assertEquals("-1", local(id)[0]);
		assertTrue(server.get().notes(ANN).isEmpty());
		assertTrue(server.get().notes("bea@example.com").isEmpty());
		// No broadcast at all is sent in either case, not even the sync-state one.
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
	}

	@Test
	public void scheduledSyncOffWifiWithWifiOnlyRefreshesTheAccountOnly() throws Exception {
		server.signIn(ANN, "secret1");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("noteprefs_sync_policy", "wifi").commit();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
		// On a connected mobile network with the wifi-only policy, the scheduled sync is expected
		// to fetch the account, shown by a positive period limit. It keeps the note local until a
		// wifi network is set.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true));
		long id = insert("waits for wifi");
		sync("com.cynotra.intent.action.SYNC_SCHEDULED");
		assertEquals("-1", local(id)[0]);
		assertTrue(Account.create(app).periodLimit > 0);

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		sync("com.cynotra.intent.action.SYNC_SCHEDULED");
		assertEquals("waits for wifi", server.get().notes(ANN).get(local(id)[0]).getString("text"));
	}

	private long insert(String text) {
		ContentValues values = new ContentValues();
		values.put("note", text);
		return ContentUris.parseId(app.getContentResolver().insert(Notes.CONTENT_URI, values));
	}

	/** nodeid, note and api_pending_op of the row, or null when it is gone. */
	private String[] local(long id) {
		// Reads through SHOW_DELETED_URI so that rows marked deleted still show.
		Cursor c = app.getContentResolver().query(Notes.SHOW_DELETED_URI,
				new String[] { "nodeid", "note", "api_pending_op" }, "_id = ?", new String[] { Long.toString(id) }, null);
		String[] row = c.moveToFirst() ? new String[] { c.getString(0), c.getString(1), c.getString(2) } : null;
		c.close();
		return row;
	}

	/** Starts SyncService as NoteEdit does and waits until it has stopped itself. */
	private void sync() throws Exception {
		sync("com.cynotra.intent.action.SYNC");
	}

	private void sync(String action) throws Exception {
		Intent intent = new Intent(app, SyncService.class).setAction(action);
		ServiceController<SyncService> controller = Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1);
		for (int i = 0; i < 400 && !shadowOf(controller.get()).isStoppedBySelf(); i++) {
			Thread.sleep(25);
		}
		// Drains the main looper so broadcasts posted by the service are delivered before the
		// assertions. Destroying the controller afterwards lets each sync build a fresh service.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		controller.destroy();
	}
}
