/*
 * These tests drive the account settings screen under Robolectric against the local notes server
 * supplied by the rule. They check that the screen shows the stored account, that its email,
 * username and password dialogs check entries locally and report each server outcome as a toast,
 * and that sign-out either keeps or clears local data. Most tests follow the same sequence of
 * calls: write an Account or server state, start the screen through its intent action, tap a
 * preference row to get its AlertDialog, fill fields and press a button. The test then runs the
 * main looper until the background work posts a toast or finishes the screen. Other helpers reach
 * the content provider and database directly to seed notes, labels and backups and to count what
 * remains.
 */
package com.cynotra.notepad.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.widget.EditText;
import android.widget.ListView;

import com.cynotra.notepad.Labels;
import com.cynotra.notepad.Notes;
import com.cynotra.notepad.R;
import com.cynotra.notepad.dataprovider.DatabaseHelper;
import com.cynotra.notepad.service.InitializeRemindersService;
import com.lorrebex.account.Account;
import com.lorrebex.auth.AccountInfo;
import com.lorrebex.auth.ApiClient;
import com.lorrebex.server.NotesServerRule;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferenceAccountTest {
	/**
	 * Fixed creation time in milliseconds. It seeds the account and also builds the expected date
	 * summary, so the two always agree.
	 */
	static final long CREATED = 1300000000000L;

	/**
	 * Local notes server for the tests that talk to the network. server.signIn and
	 * server.createAccount prepare its accounts before the screen starts.
	 */
	@Rule
	public NotesServerRule server = new NotesServerRule();

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	/**
	 * Writes a signed-in account straight to storage without asking the server. The fixed userId
	 * of 7 is what the sign-out test later expects as the last user id.
	 */
	static void signIn(String username, String email, long createdOn) {
		Account account = Account.create(app());
		account.userId = 7;
		account.username = username;
		account.email = email;
		account.createdOn = createdOn;
		account.authToken = "token";
		account.loginType = "snaptic";
		account.save();
	}

	/** Starts the screen through its intent, as the settings screen does. */
	static PreferenceAccount start() {
		// Resolving the action first makes the test fail on a wrong intent filter, rather than
		// letting buildActivity start the class directly and hide it.
		Intent intent = new Intent("com.cynotra.intent.action.PREFERENCES_ACCOUNT");
		assertEquals(PreferenceAccount.class.getName(),
				app().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		return Robolectric.buildActivity(PreferenceAccount.class, intent).setup().get();
	}

	/**
	 * Gives null when the screen has removed the row, as it does for an unknown creation date.
	 */
	static Preference row(PreferenceAccount screen, String key) {
		return screen.getPreferenceScreen().findPreference(key);
	}

	/** Taps the row in the list and returns the dialog it opens. */
	static AlertDialog tap(PreferenceAccount screen, String key) {
		// Rows are matched by identity against the Preference object. A key with no row clicks
		// nothing, and the method then returns whichever dialog was shown last.
		ListView list = screen.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == row(screen, key)) {
				list.performItemClick(null, i, i);
			}
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Idling afterwards lets the click handler's posted work run before the caller checks
	 * anything.
	 */
	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the background work has posted its outcome. */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * The looper is idled first so that a toast posted by the last click is shown. The result is
	 * null if no toast appeared since the last reset.
	 */
	static String toast() {
		idle();
		return ShadowToast.getTextOfLatestToast();
	}

	/** Opens the row's dialog and types the text into the field. */
	static AlertDialog edit(PreferenceAccount screen, String key, int field, String text) {
		AlertDialog dialog = tap(screen, key);
		((EditText) dialog.findViewById(field)).setText(text);
		return dialog;
	}

	/** Presses Change and returns the toast the outcome gives. */
	static String submit(AlertDialog dialog) throws InterruptedException {
		// Clearing the previous toast stops an earlier outcome from satisfying the wait below.
		ShadowToast.reset();
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Compound drawables come in the order left, top, right, bottom, so index 2 is the mark at the
	 * right end of the field. The result is the resource it was built from, or 0 when there is no
	 * mark.
	 */
	static int rightMark(EditText field) {
		return field.getCompoundDrawables()[2] == null ? 0
				: shadowOf(field.getCompoundDrawables()[2]).getCreatedFromResId();
	}

	/**
	 * Inserts through the silent uri and returns the new note's uri. A reminder of 0 and a pending
	 * op of 0 give a plain note.
	 */
	static Uri addNote(String title, long reminder, int pendingOp) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("note", title);
		values.put("reminder_date", reminder);
		values.put("api_pending_op", pendingOp);
		return app().getContentResolver().insert(Notes.SILENT_URI, values);
	}

	/**
	 * Counts the rows under the uri, asking only for _id, and closes the cursor.
	 */
	static int count(Uri uri) {
		Cursor cursor = app().getContentResolver().query(uri, new String[] { "_id" }, null, null, null);
		int n = cursor.getCount();
		cursor.close();
		return n;
	}

	static SQLiteDatabase database() {
		return new DatabaseHelper(app()).getWritableDatabase();
	}

	/**
	 * notes_backup is read with raw SQL on a fresh helper, because the test only needs its row
	 * count.
	 */
	static int backups() {
		Cursor cursor = database().rawQuery("SELECT _id FROM notes_backup", null);
		int n = cursor.getCount();
		cursor.close();
		return n;
	}

	@Test
	public void theScreenShowsTheSignedInAccount() {
		signIn("ann", "ann@mail.example", CREATED);
		PreferenceAccount screen = start();
		assertEquals("ann", row(screen, "account_username").getTitle());
		assertEquals("ann@mail.example", row(screen, "account_email").getTitle());
		// The date is formatted the same way and with the screen as context, so locale and format
		// match what the row shows.
		assertEquals(DateUtils.formatDateTime(screen, CREATED, DateUtils.FORMAT_SHOW_DATE),
				row(screen, "account_created_on").getSummary());

		// an unknown creation date removes the row, and a later refresh still works
		signIn("bob", "bob@mail.example", 0);
		screen = start();
		assertNull(row(screen, "account_created_on"));
		screen.updateAccountDisplay();
		assertEquals("bob", row(screen, "account_username").getTitle());
	}

	@Test
	public void changesGoThroughTheServer() throws Exception {
		// The server signs ann in, and bob's account exists only so that his address and name
		// count as taken.
		server.signIn("ann@mail.example", "secret1");
		server.createAccount("bob@mail.example", "secret2");
		PreferenceAccount screen = start();

		AlertDialog dialog = edit(screen, "account_email", R.id.change_email, "ann@new.example");
		assertEquals(app().getString(R.string.snaptic_change_email_toast_success), submit(dialog));
		// the account is read back from the server and shown
		Account account = Account.create(app());
		// These values come from the server's answer, not from what was typed, since nothing local
		// had been stored before.
		assertEquals("ann@new.example", account.email);
		assertEquals("ann", account.username);
		assertTrue(account.isLoggedIn() && account.userId > 0 && account.createdOn > 0);
		assertEquals("ann@new.example", row(screen, "account_email").getTitle());
		assertEquals("ann", row(screen, "account_username").getTitle());
		// The upper-case form of bob's address is still reported as taken.
		dialog = edit(screen, "account_email", R.id.change_email, "BOB@mail.example");
		assertEquals(app().getString(R.string.snaptic_change_email_toast_unavailable), submit(dialog));
		// A blank address gives the failure toast, not the unavailable one.
		dialog = edit(screen, "account_email", R.id.change_email, " ");
		assertEquals(app().getString(R.string.snaptic_change_email_toast_failure), submit(dialog));

		dialog = edit(screen, "account_username", R.id.change_username, "ann_2");
		assertEquals(app().getString(R.string.snaptic_change_username_toast_success), submit(dialog));
		assertEquals("ann_2", row(screen, "account_username").getTitle());
		dialog = edit(screen, "account_username", R.id.change_username, "bob");
		assertEquals(app().getString(R.string.snaptic_change_username_toast_unavailable), submit(dialog));
		// failNext makes only the next request to that path answer with the given status and body.
		// A 400 with an error body gives the username failure toast.
		server.get().failNext("/v3/user", 400, "{\"status\":\"error\"}");
		dialog = edit(screen, "account_username", R.id.change_username, "ann_3");
		assertEquals(app().getString(R.string.snaptic_change_username_toast_failure), submit(dialog));
		// A 500 with an empty body falls through to the general setting failure toast instead.
		server.get().failNext("/v3/user", 500, "");
		dialog = edit(screen, "account_username", R.id.change_username, "ann_3");
		assertEquals(app().getString(R.string.snaptic_change_setting_failure), submit(dialog));
		// Neither failed request changed the stored username.
		assertEquals("ann_2", Account.create(app()).username);

		// the first field is the current password, the second the new one
		dialog = edit(screen, "account_change_password", R.id.change_password_old, "wrong12");
		((EditText) dialog.findViewById(R.id.change_password_new)).setText("newpass1");
		// A wrong current password is rejected and the password stays the same.
		assertEquals(app().getString(R.string.snaptic_change_password_toast_failure), submit(dialog));
		dialog = edit(screen, "account_change_password", R.id.change_password_old, "secret1");
		((EditText) dialog.findViewById(R.id.change_password_new)).setText("newpass1");
		assertEquals(app().getString(R.string.snaptic_change_password_toast_success), submit(dialog));
		// A fresh client checks the outcome on the server itself: the new password and the old one
		// give different results.
		ApiClient client = new ApiClient(app());
		assertEquals(1, client.fetchAccountInfo("ann_2", "newpass1", new AccountInfo()));
		assertEquals(2, client.fetchAccountInfo("ann_2", "secret1", new AccountInfo()));
		client.close();
	}

	@Test
	public void aSaveRunningAcrossARotationReachesTheNewScreen() throws Exception {
		server.signIn("ann@mail.example", "secret1");
		ActivityController<PreferenceAccount> controller = Robolectric.buildActivity(PreferenceAccount.class,
				new Intent("com.cynotra.intent.action.PREFERENCES_ACCOUNT")).setup();
		AlertDialog dialog = edit(controller.get(), "account_email", R.id.change_email, "ann@new.example");
		// the server answers only after the screen is rebuilt
		synchronized (server.get()) {
			press(dialog, AlertDialog.BUTTON_POSITIVE);
			controller.recreate();
		}
		// controller.get() now returns the rebuilt instance, and the result has to show up on this
		// instance, not on the one that sent the request.
		PreferenceAccount screen = controller.get();
		await(() -> "ann@new.example".equals(row(screen, "account_email").getTitle()));
	}

	@Test
	public void entriesAreCheckedBeforeAnythingIsSent() {
		signIn("ann", "ann@mail.example", CREATED);
		PreferenceAccount screen = start();

		AlertDialog dialog = tap(screen, "account_username");
		EditText username = dialog.findViewById(R.id.change_username);
		// The dialog opens filled with the current username.
		assertEquals("ann", username.getText().toString());
		// The space makes the name invalid, so the invalid mark appears while typing.
		username.setText("ann smith");
		assertEquals(R.drawable.cred_invalid, rightMark(username));
		// Submitting an invalid name only gives the invalid toast.
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(app().getString(R.string.snaptic_change_username_toast_invalid), toast());
		username.setText("ann_smith");
		// A valid username shows no mark at all, unlike a valid password.
		assertEquals(0, rightMark(username));

		dialog = tap(screen, "account_change_password");
		EditText current = dialog.findViewById(R.id.change_password_old);
		EditText fresh = dialog.findViewById(R.id.change_password_new);
		// " 12345 " is seven characters but only five without the spaces. It gets no mark and is
		// refused below as too short, so the spaces are not counted.
		fresh.setText(" 12345 ");
		assertEquals(0, rightMark(fresh));
		current.setText("secret1");
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(app().getString(R.string.snaptic_change_password_toast_too_short), toast());
		// After the refusal the current-password field is emptied.
		assertEquals("", current.getText().toString());
		fresh.setText("123456");
		// Six characters is the shortest length that gets the valid mark.
		assertEquals(R.drawable.cred_valid, rightMark(fresh));
		// Twenty-one characters gets no mark and is refused as too long.
		fresh.setText("123456789012345678901");
		assertEquals(0, rightMark(fresh));
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(app().getString(R.string.snaptic_change_password_toast_too_long), toast());

		// offline: an unchanged email sends nothing, a changed one gives the no-network toast
		ShadowToast.reset();
		ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService("connectivity");
		// With no active network, the email dialog is tried twice: once unchanged and once with a
		// new address.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		dialog = tap(screen, "account_email");
		// The address is still the current one, so no request is made and no toast appears.
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertNull(toast());
		dialog = tap(screen, "account_email");
		((EditText) dialog.findViewById(R.id.change_email)).setText("ann@other.example");
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(app().getString(R.string.snaptic_sync_account_toast_no_network), toast());
	}

	@Test
	public void signingOutKeepingNotesKeepsTheLastUserAndTheBackups() throws Exception {
		signIn("ann", "ann@mail.example", CREATED);
		addNote("synced", 0, 0);
		// An empty backup row, so the test can see whether sign-out keeps or drops the backups.
		database().insert("notes_backup", "title", new ContentValues());
		prefs().edit().putInt("database_backup_state", 2).commit();
		PreferenceAccount screen = start();

		// The note has no pending op, so the plain sign-out message is expected.
		AlertDialog dialog = tap(screen, "account_sign_out");
		assertEquals(app().getString(R.string.snaptic_logout_dialog_message), shadowOf(dialog).getMessage().toString());
		// The positive button signs out and keeps the notes.
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		// Sign-out finishes the screen and resets the backup state to 0. The test waits for both.
		await(() -> screen.isFinishing() && prefs().getInt("database_backup_state", -1) == 0);

		assertFalse(Account.create(app()).isLoggedIn());
		// The id of 7 and the name come from signIn, kept after the account is cleared.
		assertEquals(7, prefs().getLong("preferences_last_user_id", -1));
		assertEquals("ann", prefs().getString("preferences_last_user_name", null));
		assertEquals(1, count(Notes.CONTENT_URI));
		// state 2 only resets the state
		assertEquals(1, backups());
		// The expiry timestamp is still at its default, so it was never written.
		assertEquals(0, prefs().getLong("expire_backups_timestamp", 0));
	}

	@Test
	public void signingOutClearingNotesCancelsRemindersAndDropsTheBackups() throws Exception {
		signIn("ann", "ann@mail.example", CREATED);
		long now = System.currentTimeMillis();
		// The future note stores no reminder date. Its alarm is set only through the service
		// below, and one hour ahead.
		Uri future = addNote("future", 0, 0);
		// The past note's reminder is one minute before now.
		addNote("past", now - 60000, 0);
		ContentValues label = new ContentValues();
		label.put("title", "work");
		database().insert("labels", null, label);
		// the reminder is set the way the editor sets it
		Intent set = new Intent("com.android.intent.action.SET_ALARM", future, app(), InitializeRemindersService.class);
		set.putExtra("reminder_date", now + 3600000);
		Robolectric.buildService(InitializeRemindersService.class, set).create().startCommand(0, 1);
		AlarmManager alarms = (AlarmManager) app().getSystemService("alarm");
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		database().insert("notes_backup", "title", new ContentValues());
		assertEquals(1, backups());
		// A backup state of 1 takes the other path, where sign-out drops the backups.
		prefs().edit().putInt("database_backup_state", 1).commit();
		PreferenceAccount screen = start();

		// the reminder change is not synced yet
		AlertDialog dialog = tap(screen, "account_sign_out");
		assertEquals(app().getString(R.string.snaptic_logout_dialog_message_pending),
				shadowOf(dialog).getMessage().toString());
		// The negative button signs out and clears the notes.
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		await(() -> screen.isFinishing() && prefs().getInt("database_backup_state", -1) == 0);

		assertFalse(Account.create(app()).isLoggedIn());
		List<Intent> cancels = new ArrayList<Intent>();
		// Takes every service start that sign-out queued, until none is left.
		for (Intent started; (started = shadowOf(app()).getNextStartedService()) != null;) {
			cancels.add(started);
		}
		// Only the future note gets a cancel request. The past note's reminder gets none.
		assertEquals(1, cancels.size());
		assertEquals(future, cancels.get(0).getData());
		// Running the cancel request through the service removes the one scheduled alarm.
		Robolectric.buildService(InitializeRemindersService.class, cancels.get(0)).create().startCommand(0, 2);
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
		assertEquals(0, count(Notes.CONTENT_URI));
		assertEquals(0, count(Labels.CONTENT_URI));
		assertEquals(0, backups());
		// Clearing sets the expiry timestamp to -1, unlike the kept-notes path.
		assertEquals(-1, prefs().getLong("expire_backups_timestamp", 0));
	}
}
