/*
 * Tests the note list activity under Robolectric. Notes go into the provider with chosen modified,
 * created and reminder times, the list is started with an action, and the rows the adapter builds
 * are read back through rows. First-run prompts, label rebuilding and sync state depend on shared
 * preferences, so list can preset the flags that suppress prompts, and tests set other flags to
 * reach each prompt. Menu clicks, list clicks, dialog buttons and broadcasts drive the activity.
 * Outcomes are checked in started activities and services, toasts, the tracker's recorded events
 * and preferences.
 */
package com.cynotra.notepad.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cynotra.notepad.Labels;
import com.cynotra.notepad.Notes;
import com.cynotra.notepad.R;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.lorrebex.account.Account;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NoteListActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/**
	 * Polls a condition for work that finishes off the main thread: each of at most 200 rounds
	 * runs pending main-looper tasks and sleeps 25 ms, about 5 seconds in all, then the condition
	 * is asserted so a timeout fails the test.
	 */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertTrue(done.getAsBoolean());
	}

	static final long DAY = 86400000L;
	/**
	 * The list action, and the sign-in action that several prompts lead to.
	 */
	static final String LIST = "com.cynotra.intent.action.NOTE_LIST", SIGN_IN = "com.cynotra.intent.SignIn.action.DISAMBIGUATION";

	/** A note modified the given number of days after 2001, and created as many days before. */
	private Uri note(String title, String body, long days, long reminder) {
		// Both dates move away from the same base by the given number of days: days 3 gives base +
		// 3 days modified and base - 3 days created, so a larger number is newer by modification
		// but older by creation.
		ContentValues v = new ContentValues();
		v.put("title", title);
		v.put("note", body);
		v.put("modified", 1000000000000L + days * DAY);
		v.put("created", 1000000000000L - days * DAY);
		v.put("reminder_date", reminder);
		return app.getContentResolver().insert(Notes.CONTENT_URI, v);
	}

	private String date(long when) {
		return DateUtils.formatDateTime(app, when, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
	}

	/** Starts the list with no first-run prompts unless a test sets them up. */
	private NoteListActivity list(String action, boolean quiet) {
		// Marks labels as rebuilt and the shutdown notice as seen, so neither the rebuild progress
		// nor the notice appears.
		if (quiet)
			prefs.edit().putBoolean("preferences_labels_rebuilt", true).putBoolean("preferences_show_shutdown_notice", false).commit();
		return Robolectric.buildActivity(NoteListActivity.class, new Intent(action)).setup().get();
	}

	/**
	 * Builds every row view through the adapter and reads the view with the given id: for
	 * note_reminder it records "true" or "false" for visibility, and for any other id it records
	 * the TextView's text.
	 */
	static List<String> rows(NoteListActivity a, int id) {
		List<String> shown = new ArrayList<String>();
		ListAdapter adapter = a.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, a.getListView());
			shown.add(id == R.id.note_reminder ? String.valueOf(row.findViewById(id).getVisibility() == View.VISIBLE)
					: ((TextView) row.findViewById(id)).getText().toString());
		}
		return shown;
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling after the click lets the dialog's handler, and anything it posts, finish before
		// the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void signIn() {
		// A saved account with an auth token and a login type is what the list treats as signed
		// in.
		Account user = Account.create(app);
		user.authToken = "token";
		user.loginType = "snaptic";
		user.save();
	}

	private static Intent nextActivity() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void theListShowsFiltersOrdersOpensAddsAndDeletesAfterConfirming() throws Exception {
		// Only groceries has a reminder still ahead, one minute from now; the other notes store 0.
		Uri groceries = note("groceries", "milk", 3, System.currentTimeMillis() + 60000);
		note("plan", "week", 2, 0);
		note("archive", "old", 1, 0);
		NoteListActivity a = list(LIST, true);
		ListView lv = a.getListView();

		// newest first with the modified date, the reminder mark on the note with a coming reminder
		assertEquals(List.of("groceries", "plan", "archive"), rows(a, R.id.note_title));
		assertEquals(List.of("true", "false", "false"), rows(a, R.id.note_reminder));
		// In the default order the date column shows the modified date, so the newest note shows
		// base + 3 days.
		assertEquals(date(1000000000000L + 3 * DAY), rows(a, R.id.note_date).get(0));

		// "RoC" matches part of "groceries" regardless of case and matches nothing in the other
		// two notes.
		lv.setFilterText("RoC");
		// Filtering completes asynchronously, hence the wait on the adapter count.
		waitFor(() -> lv.getAdapter().getCount() == 1);
		assertEquals(List.of("groceries"), rows(a, R.id.note_title));
		lv.clearTextFilter();
		waitFor(() -> lv.getAdapter().getCount() == 3);

		// the other order: by title, with the created date; kept for the next start
		shadowOf(a).clickMenuItem(3);
		assertEquals(List.of("plan", "groceries", "archive"), rows(a, R.id.note_title));
		assertEquals(date(1000000000000L - 2 * DAY), rows(a, R.id.note_date).get(0));
		assertEquals("notes.title DESC", prefs.getString("preferences_sort_order", null));
		shadowOf(a).clickMenuItem(3);
		assertEquals(List.of("groceries", "plan", "archive"), rows(a, R.id.note_title));

		// A tap opens the note with the view action, not edit.
		lv.performItemClick(null, 0, lv.getAdapter().getItemId(0));
		Intent open = nextActivity();
		assertEquals("com.cynotra.intent.action.VIEW_NOTE", open.getAction());
		assertEquals(groceries, open.getData());

		a.findViewById(R.id.topbar_add).performClick();
		Intent add = nextActivity();
		assertEquals(Intent.ACTION_INSERT, add.getAction());
		assertEquals(Notes.CONTENT_URI, add.getData());

		// long press asks first; cancel keeps the note, OK deletes it
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, lv.getAdapter().getItemId(0));
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(3, lv.getAdapter().getCount());
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, lv.getAdapter().getItemId(0));
		// The positive button deletes; the extra idle lets the list refresh before the rows are
		// read.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("plan", "archive"), rows(a, R.id.note_title));
		Cursor gone = app.getContentResolver().query(groceries, new String[] { "_id" }, null, null, null);
		assertEquals(0, gone.getCount());
		gone.close();
		// Deleting first starts a service that cancels the note's alarm, then starts one carrying
		// widget_ids; the checks read the started services in that order.
		assertEquals("com.android.intent.action.CANCEL_ALARM", shadowOf(app).getNextStartedService().getAction());
		assertTrue(shadowOf(app).getNextStartedService().hasExtra("widget_ids"));
	}

	@Test
	public void thePickerAnswersWithTheChosenNote() throws Exception {
		Uri only = note("only", "one", 1, 0);
		// The labels flag and the migration flag are set while the shutdown notice is left unseen,
		// yet a pick start must show no dialog.
		prefs.edit().putBoolean("preferences_labels_rebuilt", true).putBoolean("key_v8_migration_sync", true).commit();
		NoteListActivity a = list(Intent.ACTION_PICK, false);
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		// In pick mode a tap returns the note's URI as an OK result and finishes, instead of
		// opening the note.
		a.getListView().performItemClick(null, 0, a.getListView().getAdapter().getItemId(0));
		assertTrue(a.isFinishing());
		assertEquals(NoteListActivity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(only, shadowOf(a).getResultIntent().getData());
	}

	@Test
	public void syncClickDependsOnAccountNetworkAndSetting() throws Exception {
		// The tracker keeps every event as a string, and the checks inspect the last one.
		List<String> events = GoogleAnalyticsTracker.getInstance().calls;
		NoteListActivity a = list(LIST, true);
		View sync = a.findViewById(R.id.topbar_sync);

		// Without an account, a tap records the sign-in-needed event and starts nothing.
		sync.performClick();
		assertEquals("event:NoteListActivity/ClickedSyncNeedSignIn//0", events.get(events.size() - 1));
		assertNull(shadowOf(app).getNextStartedService());

		// sync is on for a new account until the settings turn it off
		signIn();
		sync.performClick();
		assertEquals("com.cynotra.intent.action.SYNC", shadowOf(app).getNextStartedService().getAction());
		prefs.edit().putBoolean("sync_enable_preference", false).commit();
		// With sync turned off, the tap shows the off summary as a toast and starts nothing.
		sync.performClick();
		assertEquals(app.getString(R.string.title_sync_enable_sync_preference_summary_off), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());

		prefs.edit().putBoolean("sync_enable_preference", true).commit();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network the tap toasts the no-network message; restoring the saved
		// network info makes the next tap sync.
		shadowOf(cm).setActiveNetworkInfo(null);
		sync.performClick();
		assertEquals(app.getString(R.string.sync_no_network), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());

		shadowOf(cm).setActiveNetworkInfo(online);
		sync.performClick();
		assertEquals("com.cynotra.intent.action.SYNC", shadowOf(app).getNextStartedService().getAction());
		assertEquals("event:NoteListActivity/ClickedSync//0", events.get(events.size() - 1));

		// the button turns while the service syncs, and is freed when it ends
		prefs.edit().putBoolean("sync_service_syncing", true).commit();
		app.sendBroadcast(new Intent("com.cynotra.intent.action.SYNC_STATE").putExtra("com.cynotra.intent.extra.SYNC_STATE", true));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(sync.getAnimation() != null);
		assertFalse(sync.isClickable());
		prefs.edit().putBoolean("sync_service_syncing", false).commit();
		// A note inserted before the end broadcast must appear once the broadcast carrying the
		// SYNC mode reloads the list.
		note("from the server", "new", 9, 0);
		app.sendBroadcast(new Intent("com.cynotra.intent.action.SYNC_STATE").putExtra("com.cynotra.intent.extra.SYNC_STATE", false)
				.putExtra("com.cynotra.intent.extra.SYNC_MODE", "com.cynotra.intent.action.SYNC"));
		shadowOf(Looper.getMainLooper()).idle();
		// the turn under way ends (Robolectric draws no frames of an endless animation: two are drawn here)
		Animation turn = sync.getAnimation();
		// Ending the sync sets the repeat count to 0 so the current turn completes; after the two
		// frames the animation is cleared and the button is clickable again.
		assertEquals(0, turn.getRepeatCount());
		turn.getTransformation(1, new Transformation());
		turn.getTransformation(5000, new Transformation());
		assertNull(sync.getAnimation());
		assertTrue(sync.isClickable());
		assertEquals(List.of("from the server"), rows(a, R.id.note_title));
	}

	@Test
	public void labelsAreRebuiltOnceWithProgressAndOfferedInTheMenu() throws Exception {
		note("work", "call #work", 2, 0);
		note("home", "cook #home and #work", 1, 0);
		note("plain", "nothing", 0, 0);
		// Emptying the labels table while the rebuilt flag is unset makes the list rebuild labels
		// from the notes at start.
		app.getContentResolver().delete(Labels.CONTENT_URI, null, null);
		prefs.edit().putBoolean("preferences_show_shutdown_notice", false).commit();
		NoteListActivity a = list(LIST, false);

		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The progress maximum equals the three notes to scan.
		assertEquals(3, progress.getMax());
		// The rebuild sets the flag when done and closes the progress dialog.
		waitFor(() -> prefs.getBoolean("preferences_labels_rebuilt", false));
		assertFalse(progress.isShowing());

		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		// Item 4 holds a submenu: entry 0 shows all notes and the later entries are labels, with
		// "#home" first.
		RoboMenu labels = (RoboMenu) menu.findItem(4).getSubMenu();
		assertEquals("#home", labels.getItem(1).getTitle());
		// Choosing "#work" keeps the two notes whose text contains it, in modified order.
		a.onOptionsItemSelected(labels.findMenuItem("#work"));
		assertEquals(List.of("work", "home"), rows(a, R.id.note_title));
		a.onOptionsItemSelected(labels.getItem(0));
		assertEquals(3, rows(a, R.id.note_title).size());
	}

	@Test
	public void promptsShowInTheirSituations() throws Exception {
		// first start: the shutdown notice, once; install opens the store
		NoteListActivity a = list(LIST, false);
		// Without quiet setup, the first start rebuilds labels and then shows the shutdown notice.
		waitFor(() -> prefs.getBoolean("preferences_labels_rebuilt", false));
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.list_notice_title), shadowOf(notice).getTitle());
		// The positive button opens the store page and clears the notice flag; exactly one
		// activity is started, so the next read is null.
		click(notice, AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.threebanana.notes", nextActivity().getDataString());
		assertFalse(prefs.getBoolean("preferences_show_shutdown_notice", true));
		assertNull(nextActivity());

		// the feedback entry asks, then opens the mail
		shadowOf(a).clickMenuItem(6);
		AlertDialog feedback = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.list_feedback_title), shadowOf(feedback).getTitle());
		click(feedback, AlertDialog.BUTTON_POSITIVE);
		assertEquals("mailto:help@feedback.example", nextActivity().getDataString());

		// after an upgrade: the changelog once; moved from the old sync and not signed in: on to sign-in
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		// An update time that differs from the install time counts as an upgrade, which brings up
		// the changelog.
		info.firstInstallTime = 1;
		info.lastUpdateTime = 2;
		prefs.edit().putBoolean("key_v8_migration_sync", true).commit();
		ShadowDialog.reset();
		list(LIST, true);
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Two dialogs appear: the changelog first, then the old-sync prompt, whose OK leads to
		// sign-in.
		assertEquals(2, shown.size());
		assertEquals(app.getString(R.string.changelog_dialog_title), shadowOf((AlertDialog) shown.get(0)).getTitle());
		click(((AlertDialog) shown.get(1)), AlertDialog.BUTTON_POSITIVE);
		assertEquals(SIGN_IN, nextActivity().getAction());
		ShadowDialog.reset();
		// Both prompts appear only once, so a second start shows no dialog.
		list(LIST, true);
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());

		// the account reminder, once its time has come, for a user not signed in
		prefs.edit().putLong("preferences_account_reminder_timestamp", System.currentTimeMillis() + 60000).commit();
		list(LIST, true);
		assertNull(nextActivity());
		prefs.edit().putLong("preferences_account_reminder_timestamp", System.currentTimeMillis() - 1).commit();
		list(LIST, true);
		Intent reminder = nextActivity();
		assertEquals(SIGN_IN, reminder.getAction());
		assertTrue(reminder.getBooleanExtra("com.cynotra.intent.SignIn.extra.ACCOUNT_REMINDER", false));
		// Once the user is signed in, even a due reminder opens nothing.
		signIn();
		list(LIST, true);
		assertNull(nextActivity());
	}
}
