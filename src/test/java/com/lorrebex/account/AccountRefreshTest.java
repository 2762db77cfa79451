/*
 * Checks two ways the stored Account gets filled from the notes server. A sign-in sync limited to
 * user info must fetch the account and upload no notes. Migration of older preferences must
 * refresh the account in the background. Both tests poll for that work to finish, for up to 400 ×
 * 25 ms = 10 s, before they read Account.create again.
 */
package com.lorrebex.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.cynotra.notepad.Notes;
import com.lorrebex.server.NotesServerRule;
import com.lorrebex.sync.SyncService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AccountRefreshTest {
	@Rule
	public NotesServerRule server = new NotesServerRule();

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void userInfoOnlySyncStoresServerAccountAndSendsNoNotes() throws Exception {
		server.signIn("cat@example.com", "secret1");
		// A note is inserted first so the test can show that the user-info-only sync leaves it
		// alone: its nodeid stays -1 and the server holds no notes.
		ContentValues values = new ContentValues();
		values.put("note", "not sent");
		app.getContentResolver().insert(Notes.CONTENT_URI, values);
		Intent intent = new Intent(app, SyncService.class).setAction("com.cynotra.intent.action.SYNC")
				.putExtra("com.cynotra.intent.extra.SYNC_ON_SIGNIN", true)
				.putExtra("com.cynotra.intent.extra.SYNC_USER_INFO_ONLY", true);
		ServiceController<SyncService> service = Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1);
		for (int i = 0; i < 400 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
			Thread.sleep(25);
		}
		// The expected values come from the test server's account description. The first account
		// gets id 1, its username is the part of the email before @, and its period ends 30 days
		// after it starts.
		Account account = Account.create(app);
		assertEquals(1, account.userId);
		assertEquals("cat", account.username);
		assertEquals("free", account.accountDescription);
		assertEquals(10L * 1024 * 1024, account.periodLimit);
		assertTrue(account.periodEnd > account.periodStart);
		Cursor c = app.getContentResolver().query(Notes.CONTENT_URI, new String[] { "nodeid" }, null, null, null);
		c.moveToFirst();
		assertEquals("-1", c.getString(0));
		c.close();
		assertTrue(server.get().notes("cat@example.com").isEmpty());
	}

	@Test
	public void legacyAccountIsMigratedAndRefreshedFromServer() throws Exception {
		String token = server.createAccount("dan@example.com", "secret1");
		// The legacy email and username differ from the server's. When the server's values are
		// found afterwards, they were refreshed from the server and not copied from the old
		// preferences.
		app.getSharedPreferences("SnapticAccountPreferences", Context.MODE_PRIVATE).edit()
				.putString("logintype", "snaptic").putString("email", "old@example.com")
				.putString("username", "olddan").putString("auth_token", token).commit();
		Account.create(app).migrateLegacyPreferences();
		for (int i = 0; i < 400 && !PreferenceManager.getDefaultSharedPreferences(app).getBoolean("ACCOUNT_INFO_REFRESHED", false); i++) {
			Thread.sleep(25);
		}
		Account account = Account.create(app);
		assertEquals("dan@example.com", account.email);
		assertEquals("dan", account.username);
		assertEquals(1, account.userId);
		assertEquals(token, account.authToken);
		assertTrue(account.isLoggedIn());
	}
}
