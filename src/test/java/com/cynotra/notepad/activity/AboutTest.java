/*
 * Tests the About screen. It shows the version, and its hidden restore panel opens only when
 * database_backup_state is 1 and the user keeps a rhythm of two quick gaps, one slow, then two
 * quick, by touch or by D-pad centre. pause advances the looper clock between inputs, and with the
 * instrumented package this is also the time About reads. The second test restores the backup into
 * notes. It checks that sync is turned off and the backup state is cleared, and that the settings
 * screen which opened About finishes with result 1.
 */
package com.cynotra.notepad.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cynotra.notepad.R;
import com.cynotra.notepad.dataprovider.DatabaseHelper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

// Instrumented, so the touch times About reads from System.currentTimeMillis follow the looper clock
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.cynotra.notepad.activity")
public class AboutTest {

	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	static final Intent ABOUT = new Intent("com.android.intent.action.ABOUT");

	static About open(Intent intent) {
		return Robolectric.buildActivity(About.class, intent).setup().get();
	}

	/**
	 * idleFor moves the main looper's clock forward by ms and runs whatever falls due, and this is
	 * what sets the gap between two taps.
	 */
	static void pause(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Taps the screen after each pause: two fast taps, one slow, two fast. */
	static void tapRhythm(About a, long... pauses) {
		View root = a.findViewById(R.id.versionContainer).getRootView();
		for (long pause : pauses) {
			pause(pause);
			// Each tap is a down and an up on the root view. Their event times are all 0, so only
			// the looper clock decides the rhythm.
			root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
			root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		}
	}

	static boolean shown(About a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void showsVersionAndUnlocksOnlyWithBackupAndTheRhythm() {
		About a = open(ABOUT);
		assertEquals("Version 1.0", ((TextView) a.findViewById(R.id.versionInfo)).getText().toString());
		// Gaps of 0, 300, 300, 2000, 300 and 300 ms make the right rhythm. With no backup
		// recorded, About shows the backup-unavailable toast and keeps the panel hidden.
		tapRhythm(a, 0, 300, 300, 2000, 300, 300);
		assertEquals(a.getString(R.string.toast_backup_unavailable), ShadowToast.getTextOfLatestToast());
		assertFalse(shown(a, R.id.restoreContainer));

		prefs.edit().putInt("database_backup_state", 1).commit();
		a = open(ABOUT);
		// Six even 300 ms gaps have no slow gap in them, so the screen stays locked.
		tapRhythm(a, 0, 300, 300, 300, 300, 300); // no slow touch: stays locked
		assertFalse(shown(a, R.id.restoreContainer));
		// Here a 1500 ms gap is enough to count as the slow one.
		for (long pause : new long[] {300, 300, 1500, 300, 300}) { // D-pad centre, window slides on
			pause(pause);
			a.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
		}
		assertTrue(shown(a, R.id.restoreContainer));
		// Opening the restore panel hides the version container.
		assertFalse(shown(a, R.id.versionContainer));

		a.findViewById(R.id.restore_cancel_button).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void restoreCopiesBackupBackTurnsSyncOffAndClosesSettings() throws Exception {
		// notes holds a newer row and notes_backup an older one, so after the restore the title
		// shows which of them won.
		SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
		db.execSQL("INSERT INTO notes (_id, title, note, modified) VALUES (1, 'new', 'new', 2)");
		db.execSQL("INSERT INTO notes_backup (_id, title, note, modified) VALUES (5, 'old', 'old', 1)");
		prefs.edit().putInt("database_backup_state", 1).putBoolean("sync_enable_preference", true).commit();

		NotePreference settings = NotePreferenceTest.open(Robolectric.buildActivity(NotePreference.class));
		NotePreferenceTest.click(settings, "about_preference");
		// About is opened with the intent that settings started for a result, so About's result
		// can be handed back to settings at the end.
		Intent aboutIntent = shadowOf(settings).getNextStartedActivityForResult().intent;
		About a = open(new Intent(aboutIntent));
		tapRhythm(a, 0, 300, 300, 2000, 300, 300);
		assertTrue(shown(a, R.id.restoreContainer));
		a.findViewById(R.id.restore_button).performClick();
		assertTrue(shown(a, R.id.restoreProgressContainer));
		// The restore runs on About.backgroundThread. Joining it and then idling the looper runs
		// what the thread posted to the main thread, and only after that is About finishing.
		About.backgroundThread.join();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(a.isFinishing());
		assertEquals(1, shadowOf(a).getResultCode());
		Cursor c = db.rawQuery("SELECT title FROM notes", null);
		assertTrue(c.moveToFirst());
		assertEquals("old", c.getString(0));
		// Only the backup row remains, so the restore replaces notes rather than merging into
		// them.
		assertEquals(1, c.getCount());
		c.close();
		c = db.rawQuery("SELECT * FROM notes_backup", null);
		assertEquals(0, c.getCount());
		c.close();
		db.close();
		assertFalse(prefs.getBoolean("sync_enable_preference", true));
		assertEquals(0, prefs.getInt("database_backup_state", -1));

		// Handing About's result of 1 back to settings makes settings finish with the same code.
		shadowOf(settings).receiveResult(aboutIntent, shadowOf(a).getResultCode(), null);
		assertTrue(settings.isFinishing());
		assertEquals(1, shadowOf(settings).getResultCode());
	}
}
