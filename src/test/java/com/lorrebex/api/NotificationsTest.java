/*
 * Tests the notice feature against the test notes server. NotificationReceiver schedules a daily
 * check, and the check starts NotificationService, which stores the server's notices. The note
 * list then shows the active notice once and records its state in the Notifications provider. The
 * helpers model each step: broadcast() delivers an intent and drains the main looper, check() runs
 * the started service until it stops itself, and state() reads a notice's stored state. The tests
 * expect state 1 after a notice is shown, 2 after it is dismissed and 3 after its link is opened.
 */
package com.lorrebex.api;

import static com.cynotra.notepad.activity.NoteListActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.cynotra.notepad.activity.NoteListActivity;
import com.cynotra.notepad.provider.Notifications;
import com.lorrebex.server.NotesServerRule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
	/**
	 * The repeat interval the receiver is expected to use, even when the preferences hold a
	 * shorter one.
	 */
	private static final long DAY = NotificationReceiver.DEFAULT_NOTIFICATION_INTERVAL;

	@Rule
	public NotesServerRule server = new NotesServerRule();

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	@Test
	public void bootAndScheduleRequestSetAtLeastDailyCheck() {
		// Storing 1000 ms, which is shorter than DAY, checks that the alarm still repeats every
		// DAY and not at the stored interval.
		prefs.edit().putLong(NotificationReceiver.KEY_NOTIFICATION_INTERVAL, 1000).commit();
		for (String action : new String[] { NotificationReceiver.ACTION_SET_NOTIFICATION_SCHEDULE, Intent.ACTION_BOOT_COMPLETED }) {
			// The flag is cleared before each action, so each action must set it again on its own.
			prefs.edit().remove(NotificationReceiver.KEY_NOTIFICATION_SCHEDULE_SET).commit();
			long now = System.currentTimeMillis();
			broadcast(action);
			assertTrue(prefs.getBoolean(NotificationReceiver.KEY_NOTIFICATION_SCHEDULE_SET, false));
			ScheduledAlarm check = null;
			for (ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
				if (NotificationReceiver.ACTION_CHECK_NOTIFICATIONS.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
					check = a;
				}
			}
			assertEquals(DAY, check.getIntervalMs());
			// The first check may be due at once or up to one interval later; the extra 1000 ms
			// allows for time passing during the broadcast.
			assertTrue(check.getTriggerAtMs() >= now && check.getTriggerAtMs() <= now + DAY + 1000);
		}
	}

	@Test
	public void checkStoresServerNoticesAndStateOnlyMovesForward() throws Exception {
		// Three notices: one that ended a day ago, one limited to signed-in users, and a current
		// one. No one is signed in here, so the server leaves out the second and returns two. The
		// expired one is stored but is not active.
		server.get().addNotice(notice("expired", -2 * DAY, -DAY), null, null);
		server.get().addNotice(notice("members", -DAY, DAY), true, null);
		server.get().addNotice(notice("current", -DAY, DAY), null, null);
		check();
		assertEquals(2, new JSONArray(prefs.getString(CatchNotification.KEY_NOTIFICATION_BLOB, "[]")).length());
		CatchNotification active = CatchNotification.getActiveNotification(app);
		assertEquals("current", active.identifier);
		assertEquals("promo", active.analyticsId);

		// Setting 1 after 2 leaves the state at 2, and a notice at state 2 is no longer returned
		// as the active one.
		setState(active, 2);
		setState(active, 1);
		assertEquals(2, state("current"));
		assertNull(CatchNotification.getActiveNotification(app));
		// Deleting the expired notice's row returns 1, which shows the check stored it as a row
		// too. The delete leaves the other notice's state alone.
		assertEquals(1, app.getContentResolver().delete(Notifications.CONTENT_URI, "identifier == ?", new String[] { "expired" }));
		assertEquals(2, state("current"));

		shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		broadcast(NotificationReceiver.ACTION_CHECK_NOTIFICATIONS);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void theFirstListStartSetsTheDailyCheck() {
		openList();
		assertTrue(prefs.getBoolean(NotificationReceiver.KEY_NOTIFICATION_SCHEDULE_SET, false));
		boolean set = false;
		for (ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			set |= NotificationReceiver.ACTION_CHECK_NOTIFICATIONS.equals(shadowOf(a.operation).getSavedIntent().getAction()) && a.getIntervalMs() == DAY;
		}
		assertTrue(set);
	}

	@Test
	public void theListShowsTheNoticeOnceAndItsButtonOpensTheLink() throws Exception {
		server.get().addNotice(notice("current", -DAY, DAY), null, null);
		check();
		openList();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("notice current", shadowOf(dialog).getMessage());
		// The state is written asynchronously, so the test waits for it instead of reading it at
		// once.
		waitFor(() -> state("current") == 1);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Drains the main looper so the click's work, starting the VIEW activity, runs before the
		// started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://example.com/current", opened.getDataString());
		waitFor(() -> state("current") == 3);

		// Clearing the recorded dialogs lets the next assertion show that reopening the list shows
		// no dialog for a notice already acted on.
		ShadowDialog.reset();
		openList();
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());

		// a notice without a link or analytics properties has no button to open it; back dismisses it
		server.get().addNotice(notice("plain", -DAY, DAY).put("uri", JSONObject.NULL)
				.put("analytics", new JSONObject().put("id", "plain").put("properties", new JSONObject())), null, null);
		check();
		openList();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("notice plain", shadowOf(dialog).getMessage());
		// With a null uri the positive button is hidden, and cancelling the dialog records state
		// 2.
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
		waitFor(() -> state("plain") == 1);
		dialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> state("plain") == 2);
	}

	/** Starts the note list as NoteList does, with no first-run prompts. */
	private void openList() {
		// These two preferences keep first-run prompts from opening dialogs, so the latest dialog
		// is the notice.
		prefs.edit().putBoolean("preferences_labels_rebuilt", true).putBoolean("preferences_show_shutdown_notice", false).commit();
		Robolectric.buildActivity(NoteListActivity.class, new Intent("com.cynotra.intent.action.NOTE_LIST")).setup();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sets a state from this thread, as the list does, and waits for the thread that writes it. */
	private void setState(CatchNotification notice, int state) throws InterruptedException {
		// Records which thread asks for the content resolver. The state write is expected to
		// happen off the calling thread, and joining that thread makes sure the write is finished
		// before state() reads it.
		final List<Thread> threads = new CopyOnWriteArrayList<Thread>();
		CatchNotification.setNotificationState(new ContextWrapper(app) {
			@Override
			public ContentResolver getContentResolver() {
				threads.add(Thread.currentThread());
				return super.getContentResolver();
			}
		}, notice, state, null, null);
		waitFor(() -> !threads.isEmpty());
		assertNotSame(Thread.currentThread(), threads.get(0));
		threads.get(0).join();
	}

	private int state(String id) {
		Cursor c = app.getContentResolver().query(Notifications.CONTENT_URI, new String[] { "state" }, "identifier == ?", new String[] { id }, null);
		c.moveToFirst();
		int state = c.getInt(0);
		c.close();
		return state;
	}

	/** The daily check: the receiver starts NotificationService, which stores the server's notices. */
	private void check() throws Exception {
		broadcast(NotificationReceiver.ACTION_CHECK_NOTIFICATIONS);
		// Robolectric only records services started from a broadcast. The service is therefore
		// built from the recorded intent and polled for up to 400 × 25 ms = 10 s until it stops
		// itself.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
		ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
		for (int i = 0; i < 400 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
			Thread.sleep(25);
		}
	}

	private static JSONObject notice(String id, long start, long stop) throws Exception {
		// Times are relative to now and formatted in UTC with milliseconds, so notice(id, -DAY,
		// DAY) is live from a day ago to a day ahead.
		SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		rfc3339.setTimeZone(TimeZone.getTimeZone("UTC"));
		long now = System.currentTimeMillis();
		return new JSONObject().put("id", id).put("message", "notice " + id).put("uri", "https://example.com/" + id)
				.put("start_at", rfc3339.format(new Date(now + start))).put("stop_at", rfc3339.format(new Date(now + stop)))
				.put("analytics", new JSONObject().put("id", "promo").put("properties", new JSONObject().put("plan", 1)));
	}

	private void broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		// Receivers run from the main looper, so it is drained before the caller checks their
		// effects.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
