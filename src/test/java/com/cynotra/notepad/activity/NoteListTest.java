/*
 * Robolectric tests for NoteList, the entry activity that receives launcher, view and sign-in
 * callback intents, forwards each one to another screen or service, and finishes. Each test seeds
 * notes through the content provider with note(), launches NoteList with a crafted intent, and
 * then reads the next started activity or service from the application shadow to see where control
 * went. The default SharedPreferences and the NotesServerRule server are shared by the tests.
 * Preferences such as the passcode flag are written before a launch because the routing reads them
 * during setup.
 */
package com.cynotra.notepad.activity;

import static com.cynotra.notepad.activity.NoteListActivityTest.click;
import static com.cynotra.notepad.activity.NoteListActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.cynotra.notepad.Notes;
import com.cynotra.notepad.R;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.lorrebex.account.Account;
import com.lorrebex.server.NotesServerRule;
import com.lorrebex.sync.SyncService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NoteListTest {

	/**
	 * A notes server for each test; createAccount returns the access token that a sign-in callback
	 * URI carries in its fragment.
	 */
	@Rule
	public NotesServerRule server = new NotesServerRule();

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	private NoteList launch(Intent intent) {
		// setup() runs create, start and resume, so NoteList has already routed, and possibly
		// finished, before get() returns.
		return Robolectric.buildActivity(NoteList.class, intent).setup().get();
	}

	private Intent next() {
		// Robolectric removes each started intent as it returns it, so repeated calls walk the
		// starts in order and return null once none are left.
		return shadowOf(app).getNextStartedActivity();
	}

	private Uri note(String title, String nodeId) {
		// The title is inserted through CONTENT_URI, and nodeid is then written by a second update
		// addressed by the new row's id (the last segment of the returned URI) appended to
		// SILENT_URI. The tests pass -1 for a local note and a large positive id for a synced one.
		ContentValues v = new ContentValues();
		v.put("title", title);
		Uri uri = app.getContentResolver().insert(Notes.CONTENT_URI, v);
		v.clear();
		v.put("nodeid", nodeId);
		app.getContentResolver().update(Uri.withAppendedPath(Notes.SILENT_URI, uri.getLastPathSegment()), v, null, null);
		return uri;
	}

	@Test
	public void theLauncherRoutesToTheListAPasscodeOrANote() {
		Uri first = note("first", "-1");
		// A launcher intent is not shown itself: NoteList finishes and forwards to the list
		// action.
		NoteList start = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		assertTrue(start.isFinishing());
		Intent list = next();
		assertEquals(NoteListActivityTest.LIST, list.getAction());
		// The tracker records each call as a string; this checks the registration-state event with
		// the not-registered value 0.
		assertTrue(GoogleAnalyticsTracker.getInstance().calls.contains("event:NoteList/RegisteredUserState/NotRegistered/0"));
		// Both flags are stored before the list activity is built, and the list is then expected
		// to show exactly the one seeded title.
		prefs.edit().putBoolean("preferences_labels_rebuilt", true).putBoolean("preferences_show_shutdown_notice", false).commit();
		NoteListActivity shown = Robolectric.buildActivity(NoteListActivity.class, list).setup().get();
		assertEquals("[first]", NoteListActivityTest.rows(shown, R.id.note_title).toString());

		// A view intent for a note URI is forwarded as VIEW_NOTE with the same URI and
		// FLAG_ACTIVITY_CLEAR_TOP set.
		launch(new Intent(Intent.ACTION_VIEW, first));
		Intent view = next();
		assertEquals("com.cynotra.intent.action.VIEW_NOTE", view.getAction());
		assertEquals(first, view.getData());
		assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		// With the passcode flag on, a plain main intent and a note view both go to
		// ENTER_PASSCODE, and the note URI travels in EXTRA_NOTE_URI so that the note can be
		// opened once the code is entered.
		prefs.edit().putBoolean("passcode_preference", true).commit();
		launch(new Intent(Intent.ACTION_MAIN));
		assertEquals("com.cynotra.intent.action.ENTER_PASSCODE", next().getAction());
		launch(new Intent(Intent.ACTION_VIEW, first));
		Intent locked = next();
		assertEquals("com.cynotra.intent.action.ENTER_PASSCODE", locked.getAction());
		assertEquals(first, locked.getParcelableExtra("com.cynotra.intent.EXTRA_NOTE_URI"));
	}

	@Test
	public void theSignInCallbackSavesTheAccountSyncsAndReopensTheList() {
		String token = server.createAccount("new@example.com", "secret1");
		// The token sits in the URI fragment after access_token=, in the form a sign-in callback
		// delivers.
		NoteList callback = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("aknotepad://callback#access_token=" + token)));
		Account user = Account.create(app);
		assertEquals(token, user.authToken);
		assertEquals("snaptic", user.loginType);
		// The sign-in must start SyncService with the SYNC action, then reopen the list and finish
		// the callback activity.
		Intent sync = shadowOf(app).getNextStartedService();
		assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
		assertEquals("com.cynotra.intent.action.SYNC", sync.getAction());
		assertEquals(NoteListActivityTest.LIST, next().getAction());
		assertTrue(callback.isFinishing());
	}

	@Test
	public void anotherAccountsSyncedNotesAskToSyncOrSignOut() throws Exception {
		// Two synced notes and one local note, with a stored previous user who differs from the
		// account that signs in next.
		note("synced one", "1000001");
		note("synced two", "1000002");
		note("local", "-1");
		prefs.edit().putLong("preferences_last_user_id", 777).putString("preferences_last_user_name", "old@example.com").commit();
		String token = server.createAccount("new@example.com", "secret1");
		Uri callback = Uri.parse("aknotepad://callback#access_token=" + token);

		NoteList asked = launch(new Intent(Intent.ACTION_VIEW, callback));
		// The mismatch dialog does not appear synchronously, so the helper waits for it.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog mismatch = ShadowAlertDialog.getLatestAlertDialog();
		// The count in the message is 2: only the notes with a positive nodeid are counted, and
		// the local one is not.
		assertEquals(app.getString(R.string.sync_account_mismatch_message_more, 2, "old@example.com"), shadowOf(mismatch).getMessage());
		assertFalse(asked.isFinishing());
		// The positive button keeps the new account, starts a sync and reopens the list.
		click(mismatch, AlertDialog.BUTTON_POSITIVE);
		assertEquals("com.cynotra.intent.action.SYNC", shadowOf(app).getNextStartedService().getAction());
		assertEquals(NoteListActivityTest.LIST, next().getAction());
		assertEquals(token, Account.create(app).authToken);

		// Clearing the shadow's record makes sure the next waitFor sees only the second dialog;
		// its negative button signs the account out and still reopens the list.
		ShadowAlertDialog.reset();
		launch(new Intent(Intent.ACTION_VIEW, callback));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(Account.create(app).isLoggedIn());
		assertEquals(NoteListActivityTest.LIST, next().getAction());
	}
}
