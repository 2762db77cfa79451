/*
 * Tests the NotePreference settings screen by driving it the way a user does and then reading back
 * what it stored or started. open() builds the activity and drains the main looper, click() finds
 * a preference's row in the root adapter and performs an item click on it, and choose() also picks
 * an entry from the list dialog that the click opens. The assertions read SharedPreferences,
 * scheduled alarms, posted notifications and started intents. Flags the screen reads when it is
 * built are committed before open(), and c.pause().resume() makes the screen re-read state that
 * was changed behind its back.
 */
package com.cynotra.notepad.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;

import com.cynotra.notepad.receiver.AlarmHandler;
import com.lorrebex.account.Account;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NotePreferenceTest {

	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	static <T extends PreferenceActivity> T open(ActivityController<T> c) {
		T a = c.setup().get();
		// Runs work posted to the main looper, so the screen is fully built before the test looks
		// up its rows.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/** Clicks a row of the settings list as the user taps it. */
	static void click(PreferenceActivity a, Preference p) {
		// The root adapter flattens the screen into the list rows, so adapter index i is also the
		// list position; rows are matched by identity, not by key.
		ListAdapter ad = a.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			if (ad.getItem(i) == p) {
				// An item click with a null view at position i follows the same path as a real tap
				// on that row.
				a.getListView().performItemClick(null, i, 0);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// A preference that the screen removed or never showed fails the test here instead of
		// being silently skipped.
		throw new AssertionError("row not shown: " + p.getKey());
	}

	static void click(PreferenceActivity a, String key) {
		click(a, a.findPreference(key));
	}

	/** Opens a list setting and picks the entry with the given value. */
	static void choose(PreferenceActivity a, String key, String value) {
		click(a, key);
		// findIndexOfValue maps the stored value to its position in the dialog list, for example
		// "blue" to that entry's index, and returns -1 for a value that is not listed.
		int index = ((android.preference.ListPreference) a.findPreference(key)).findIndexOfValue(value);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, 0);
		// Lets the dialog's selection handling finish writing the value before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent next(PreferenceActivity a) {
		// Uses the activity's own shadow, so only starts made by that screen are seen.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void reminderSettingsAreStoredAndAppliedByTheAlarm() {
		NotePreference p = open(Robolectric.buildActivity(NotePreference.class));
		choose(p, "led_color_preference", "blue");
		click(p, "vibrate_preference");
		click(p, "ringtone_preference");
		// The ringtone row opens the system picker for a result rather than a dialog.
		Intent picker = shadowOf(p).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		// -1 is Activity.RESULT_OK; the picked URI must be stored as the string form of the
		// ringtone preference.
		shadowOf(p).receiveResult(picker, -1, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		assertEquals(tone.toString(), prefs.getString("ringtone_preference", null));

		// The alarm receiver builds its notification from the stored reminder settings, so this
		// checks that the keys written above are the ones it reads.
		new AlarmHandler().onReceive(app, new Intent().putExtra("title", "t").putExtra("note", "n"));
		Notification n = shadowOf((NotificationManager) app.getSystemService(app.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		// The ARGB value that the "blue" entry must produce on the notification's LED.
		assertEquals(0xff0000ff, n.ledARGB);
		// After the single click on the vibrate row, the notification carries no vibrate pattern.
		assertNull(n.vibrate);
		assertEquals(tone, n.sound);
	}

	@Test
	public void otherSettingsAreStoredUnderTheKeysAndTypesTheirReadersUse() {
		NotePreference p = open(Robolectric.buildActivity(NotePreference.class));
		choose(p, "themes_preference", "pink");
		choose(p, "font_size_preference", "large");
		choose(p, "font_family_preference", "mono");
		choose(p, "noteprefs_sync_interval", "3600000");
		choose(p, "noteprefs_sync_policy", "wifi");
		click(p, "line_preference");
		click(p, "auto_link_preference");
		// NoteEdit, SyncHandler and NoteList read these with getString/getBoolean and parseLong
		assertEquals("pink", prefs.getString("themes_preference", null));
		assertEquals("large", prefs.getString("font_size_preference", null));
		assertEquals("mono", prefs.getString("font_family_preference", null));
		// The interval is stored as a string, so its readers must parse it; a value stored as a
		// long would fail here.
		assertEquals(3600000L, Long.parseLong(prefs.getString("noteprefs_sync_interval", null)));
		assertEquals("wifi", prefs.getString("noteprefs_sync_policy", null));
		// One click on each checkbox must leave the values asserted here.
		assertFalse(prefs.getBoolean("line_preference", true));
		assertTrue(prefs.getBoolean("auto_link_preference", false));
	}

	@Test
	public void aNewSyncIntervalIsScheduledAtOnceAndNeverCancelsIt() {
		// Each new interval replaces the AUTO_SYNC alarm at once, and choosing 0 leaves no alarm
		// set at all.
		NotePreference p = open(Robolectric.buildActivity(NotePreference.class));
		choose(p, "noteprefs_sync_interval", "3600000");
		assertEquals(List.of(3600000L), syncAlarms());
		choose(p, "noteprefs_sync_interval", "21600000");
		assertEquals(List.of(21600000L), syncAlarms());
		choose(p, "noteprefs_sync_interval", "0");
		assertEquals(List.of(), syncAlarms());
	}

	/** The intervals of the AUTO_SYNC alarms that are set. */
	private List<Long> syncAlarms() {
		// Walks every alarm the AlarmManager shadow holds and keeps the repeat interval of those
		// whose pending intent has the AUTO_SYNC action. After choosing 3600000 this returns
		// [3600000], and it returns an empty list when there is none.
		List<Long> intervals = new ArrayList<Long>();
		for (ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			if ("com.cynotra.intent.action.AUTO_SYNC".equals(shadowOf(a.operation).getSavedIntent().getAction())) {
				intervals.add(a.getIntervalMs());
			}
		}
		return intervals;
	}

	@Test
	public void serverSettingShowsOnlyWithTheServerOption() {
		// Without the show-server flag the row is absent, and getServerUrl returns the default
		// address.
		assertNull(open(Robolectric.buildActivity(NotePreference.class)).findPreference("noteprefs_server"));
		assertEquals("https://notes.example", NotePreference.getServerUrl(app));

		// The flag is committed before the screen is built, because a screen built without it has
		// no server row to click.
		prefs.edit().putBoolean("preferences_show_server_option", true).commit();
		NotePreference p = open(Robolectric.buildActivity(NotePreference.class));
		click(p, "noteprefs_server");
		((EditTextPreference) p.findPreference("noteprefs_server")).getEditText().setText("127.0.0.1:8443");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("https://127.0.0.1:8443", NotePreference.getServerUrl(app));
	}

	@Test
	public void passcodeStaysUncheckedUntilStoredAndUncheckingRemovesIt() {
		ActivityController<NotePreference> c = Robolectric.buildActivity(NotePreference.class);
		NotePreference p = open(c);
		CheckBoxPreference box = (CheckBoxPreference) p.findPreference("passcode_preference");
		// Checking the box starts SET_PASSCODE, but the box stays unchecked until a passcode is
		// actually stored, as the resume shows.
		click(p, box);
		assertEquals("com.cynotra.intent.action.SET_PASSCODE", next(p).getAction());
		c.pause().resume();
		assertFalse(box.isChecked());

		prefs.edit().putString("prefs_passcode", "1234").commit(); // as the passcode screen stores it
		c.pause().resume();
		assertTrue(box.isChecked());
		// While a passcode exists, the separate set-passcode row also starts SET_PASSCODE so the
		// code can be changed.
		click(p, "set_passcode_preference");
		assertEquals("com.cynotra.intent.action.SET_PASSCODE", next(p).getAction());

		// Unchecking starts nothing and removes the stored passcode, so the box stays off after
		// the next resume.
		click(p, box);
		assertNull(next(p));
		assertFalse(prefs.contains("prefs_passcode"));
		c.pause().resume();
		assertFalse(box.isChecked());
	}

	@Test
	public void accountRowStartsSignInOrAccountSettings() {
		ActivityController<NotePreference> c = Robolectric.buildActivity(NotePreference.class);
		NotePreference p = open(c);
		// While no account is signed in, the sync switch row is absent and the account row starts
		// sign-in.
		assertNull(p.findPreference("sync_enable_preference"));
		click(p, "sync_account_preference");
		assertEquals("com.cynotra.intent.SignIn.action.SIGN_IN", next(p).getAction());

		// Stores an account the way sign-in would; after a resume the sync row appears, and the
		// summary and the click target both change.
		Account a = Account.create(app);
		a.loginType = "snaptic";
		a.authToken = "token";
		a.username = "ann";
		a.save();
		c.pause().resume();
		assertNotNull(p.findPreference("sync_enable_preference"));
		assertEquals("Signed in as ann", p.findPreference("sync_account_preference").getSummary());
		click(p, "sync_account_preference");
		assertEquals("com.cynotra.intent.action.PREFERENCES_ACCOUNT", next(p).getAction());

		// Clearing the account removes the sync row again at the next resume.
		Account.create(app).clear();
		c.pause().resume();
		assertNull(p.findPreference("sync_enable_preference"));
	}

	@Test
	public void feedbackFaqExportImportChangelogAndAboutLinks() {
		NotePreference p = open(Robolectric.buildActivity(NotePreference.class));
		click(p, "send_feedback");
		Intent mail = next(p);
		// The feedback mail goes to a fixed address, with the app name in the subject and device
		// details in the body.
		assertEquals("mailto:help@feedback.example", mail.getDataString());
		assertEquals("AK Notepad 1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Device: "));

		click(p, "faq_preference");
		assertEquals("https://notes.example/faq", next(p).getDataString());

		// The export and import actions are built from the upper-cased row name, and both act on
		// the notes content URI.
		for (String row : new String[] {"export", "import"}) {
			click(p, row + "_preference");
			Intent i = next(p);
			assertEquals("com.android.intent.action." + row.toUpperCase(), i.getAction());
			assertEquals("content://com.cynotra.provider.AKNotepad/notes", i.getDataString());
		}

		click(p, "changelog_preference");
		// The changelog row shows a dialog instead of starting an activity; its positive button
		// closes it.
		AlertDialog log = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(log.isShowing());
		log.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(log.isShowing());

		// The about row has no key to search by, so the loop picks the last row whose intent names
		// an explicit component.
		Preference links = null;
		ListAdapter ad = p.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			Object row = ad.getItem(i);
			if (row instanceof Preference && ((Preference) row).getIntent() != null
					&& ((Preference) row).getIntent().getComponent() != null) links = (Preference) row;
		}
		click(p, links);
		Intent about = next(p);
		assertEquals(PreferenceAbout.class.getName(), about.getComponent().getClassName());
		// Opens the about screen with the very intent the row started, then checks that each of
		// its rows views the expected page.
		PreferenceAbout pa = open(Robolectric.buildActivity(PreferenceAbout.class, about));
		String[][] rows = {{"about_about", "https://notes.example"},
				{"about_privacy", "https://notes.example/privacy"}, {"about_tos", "https://notes.example/terms"}};
		for (String[] row : rows) {
			click(pa, row[0]);
			Intent view = next(pa);
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(row[1], view.getDataString());
		}
	}
}
