/*
 * Tests PasscodeActivity in its two modes, setting a new code and asking for the stored one,
 * including the lockout and the account-password fallback. launch() stores the code 1234 and the
 * passcode flag, starts NoteList as the app's entry, and opens the ENTER_PASSCODE intent that
 * NoteList asks for, so each screen is reached the way it is in real use. type() appends digits to
 * whichever field has the focus, and checkPassword() polls the activity's syncTask until the
 * server check completes. Try counts and lock times live in SharedPreferences and survive
 * relaunches, and the lockout test relies on this by relaunching and by rewriting the stored time.
 */
package com.cynotra.notepad.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cynotra.notepad.Notes;
import com.cynotra.notepad.R;
import com.lorrebex.server.NotesServerRule;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasscodeActivityTest {

	/**
	 * signIn on this server stores an account, which is what turns on the password fallback after
	 * five wrong codes.
	 */
	@Rule
	public NotesServerRule server = new NotesServerRule();

	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** Launches the app (NoteList) with a passcode set and opens the passcode screen it asks for. */
	private PasscodeActivity launch(Uri note) {
		// Both the stored code and the flag are written, because NoteList decides to ask for a
		// passcode from the flag.
		prefs.edit().putString("prefs_passcode", "1234").putBoolean("passcode_preference", true).commit();
		Intent launch = note == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, note);
		NoteList noteList = Robolectric.buildActivity(NoteList.class, launch).setup().get();
		Intent asked = shadowOf(noteList).getNextStartedActivity();
		assertEquals("com.cynotra.intent.action.ENTER_PASSCODE", asked.getAction());
		return start(asked);
	}

	private PasscodeActivity start(Intent intent) {
		PasscodeActivity activity = Robolectric.buildActivity(PasscodeActivity.class, intent).setup().get();
		// type() writes into the focused field, so focus must start on the first digit field.
		activity.findViewById(R.id.passcode_0).requestFocus();
		return activity;
	}

	/** Types each digit into the field that has the focus, as the keyboard does. */
	private static void type(Activity activity, String digits) {
		// Each digit is a separate append, so the activity sees keystrokes one at a time and can
		// move the focus between them; the loop depends on that move happening.
		for (char c : digits.toCharArray()) {
			((EditText) activity.getWindow().getDecorView().findFocus()).append(Character.toString(c));
		}
		// Runs what the activity posts after the last digit, such as checking the code and
		// clearing the fields.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types the account password, presses the button and waits for the server's answer. */
	private static void checkPassword(PasscodeActivity activity, String password) throws InterruptedException {
		((EditText) activity.findViewById(R.id.password)).setText(password);
		activity.findViewById(R.id.password_button).performClick();
		// The button is disabled while the check is in flight.
		assertFalse(activity.findViewById(R.id.password_button).isEnabled());
		// Polls at most 500 times with 20 ms sleeps, about 10 s in all, idling the looper each
		// round so the task's result is delivered; if the task never finishes, the later
		// assertions fail.
		for (int i = 0; i < 500 && activity.syncTask.getStatus() != AsyncTask.Status.FINISHED; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void setPasscodeTwiceStoresItAndAMismatchStartsOver() {
		PasscodeActivity activity = start(new Intent("com.cynotra.intent.action.SET_PASSCODE"));
		assertEquals(app.getString(R.string.passcode_enter_new_passcode), text(activity, R.id.passcode_header));
		type(activity, "1234");
		assertEquals(app.getString(R.string.passcode_enter_new_passcode_again), text(activity, R.id.passcode_header));
		// After the first entry the fields are cleared for the confirmation.
		assertEquals("", text(activity, R.id.passcode_3));
		// A confirmation that differs starts over at the first prompt, shows the mismatch footer
		// and stores nothing.
		type(activity, "1235");
		assertEquals(app.getString(R.string.passcode_enter_new_passcode), text(activity, R.id.passcode_header));
		assertEquals(app.getString(R.string.passcode_enter_new_passcode_incorrect), text(activity, R.id.passcode_footer));
		assertFalse(prefs.contains("prefs_passcode"));

		// Two matching entries store the code and finish with RESULT_OK.
		type(activity, "4321");
		type(activity, "4321");
		assertEquals("4321", prefs.getString("prefs_passcode", null));
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void launchAsksForThePasscodeAndTheRightOneOpensTheListOrTheNote() {
		PasscodeActivity activity = launch(null);
		assertEquals(app.getString(R.string.passcode_enter_passcode), text(activity, R.id.passcode_header));
		// A wrong code clears the fields, counts one try and opens nothing.
		type(activity, "9999");
		assertEquals("", text(activity, R.id.passcode_0));
		assertEquals(app.getString(R.string.passcode_passcode_incorrect), text(activity, R.id.passcode_footer));
		assertEquals(1, prefs.getInt("prefs_passcode_tries", 0));
		assertNull(shadowOf(activity).getNextStartedActivity());

		// The right code opens the list with NEW_TASK as its only flag and removes the try count.
		type(activity, "1234");
		Intent list = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.cynotra.intent.action.NOTE_LIST", list.getAction());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, list.getFlags());
		assertFalse(prefs.contains("prefs_passcode_tries"));
		assertTrue(activity.isFinishing());

		// When launched for note 7, the right code opens that note with CLEAR_TOP and NEW_TASK.
		Uri note = ContentUris.withAppendedId(Notes.CONTENT_URI, 7);
		activity = launch(note);
		type(activity, "1234");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.cynotra.intent.action.VIEW_NOTE", view.getAction());
		assertEquals(note, view.getData());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, view.getFlags());
	}

	@Test
	public void withoutAccountTenWrongCodesLockTheFieldsForTenMinutes() {
		PasscodeActivity activity = launch(null);
		for (int i = 0; i < 9; i++) {
			type(activity, "0000");
		}
		// Nine wrong codes without an account still leave the fields enabled.
		assertTrue(activity.findViewById(R.id.passcode_0).isEnabled());
		long before = System.currentTimeMillis();
		type(activity, "0000");
		// The tenth sets the lock's end to the current time plus 600000 ms (ten minutes), checked
		// between the times taken around the typing.
		long until = prefs.getLong("prefs_passcode_timestamp_second", 0);
		assertTrue(until >= before + 600000 && until <= System.currentTimeMillis() + 600000);
		assertFalse(activity.findViewById(R.id.passcode_0).isEnabled());
		assertFalse(activity.findViewById(R.id.passcode_3).isEnabled());
		assertEquals(app.getString(R.string.passcode_passcode_incorrect_exceeded), text(activity, R.id.passcode_footer));
		// Without an account the password form stays hidden even when locked.
		assertEquals(View.GONE, activity.findViewById(R.id.password_container).getVisibility());

		// a new launch within the ten minutes is still locked
		activity = launch(null);
		assertFalse(activity.findViewById(R.id.passcode_1).isEnabled());
		assertEquals(10, prefs.getInt("prefs_passcode_tries", 0));

		// after the ten minutes (the lock's end moved into the past) the tries start again
		prefs.edit().putLong("prefs_passcode_timestamp_second", until - 600001).commit();
		activity = launch(null);
		assertTrue(activity.findViewById(R.id.passcode_0).isEnabled());
		type(activity, "0000");
		assertEquals(1, prefs.getInt("prefs_passcode_tries", 0));
		assertTrue(activity.findViewById(R.id.passcode_0).isEnabled());
	}

	@Test
	public void withAccountFiveWrongCodesSwitchToThePassword() throws Exception {
		server.signIn("ann@example.com", "secret");
		PasscodeActivity activity = launch(null);
		// With an account, the first four wrong codes keep the password form hidden; the fifth
		// swaps the digits for the password form.
		for (int i = 0; i < 4; i++) {
			type(activity, "0000");
		}
		assertEquals(View.GONE, activity.findViewById(R.id.password_container).getVisibility());
		type(activity, "0000");
		assertEquals(View.GONE, activity.findViewById(R.id.passcode_container).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.password_container).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.forgot_password_footer).getVisibility());
		assertEquals(app.getString(R.string.passcode_enter_password), text(activity, R.id.passcode_header));
		assertEquals(app.getString(R.string.passcode_passcode_incorrect_switch_to_password),
				text(activity, R.id.passcode_footer));
		// the form is in the password state, as on a launch
		assertEquals(3, activity.state);

		// the next launch goes straight to the password; a server that does not answer gives its message
		activity = launch(null);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.password_container).getVisibility());
		// Binding to port 0 and closing the socket yields a local port with nothing listening, so
		// the check fails to connect; the password is then cleared, the button re-enabled and the
		// passcode kept.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		socket.close();
		// The server option is turned on so that the stored host:port is the one used.
		prefs.edit().putBoolean("preferences_show_server_option", true)
				.putString("noteprefs_server", "127.0.0.1:" + socket.getLocalPort()).commit();
		checkPassword(activity, "secret");
		assertEquals(app.getString(R.string.passcode_password_error), text(activity, R.id.passcode_footer));
		assertEquals("", text(activity, R.id.password));
		assertTrue(activity.findViewById(R.id.password_button).isEnabled());
		assertTrue(prefs.contains("prefs_passcode"));

		// no network gives its toast
		activity = launch(null);
		// With no active network, a click shows a toast and never creates the sync task.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		((EditText) activity.findViewById(R.id.password)).setText("secret");
		activity.findViewById(R.id.password_button).performClick();
		assertEquals(app.getString(R.string.sync_no_network), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.findViewById(R.id.password_button).isEnabled());
		assertNull(activity.syncTask);

		// a tap on "forgot password" opens the server's page in the browser, once
		long now = SystemClock.uptimeMillis();
		// A down, move, up sequence on the footer must start exactly one browser view of the
		// server's page built from the configured address, and then finish.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
			activity.findViewById(R.id.forgot_password_footer)
					.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
		}
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://127.0.0.1:" + socket.getLocalPort() + "/forgotPasswordMobile.action", browser.getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theServerChecksTheAccountPassword() throws Exception {
		server.signIn("ann@example.com", "secret");
		// Five stored tries with an account make the launch open straight on the password form.
		prefs.edit().putInt("prefs_passcode_tries", 5).commit();
		PasscodeActivity activity = launch(null);
		// A wrong password shows its footer, clears the field, re-enables the button and opens
		// nothing.
		checkPassword(activity, "wrong");
		assertEquals(app.getString(R.string.passcode_password_incorrect), text(activity, R.id.passcode_footer));
		assertEquals("", text(activity, R.id.password));
		assertTrue(activity.findViewById(R.id.password_button).isEnabled());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// The right password removes the code and the tries, turns the flag off, shows a toast,
		// opens the list and finishes.
		checkPassword(activity, "secret");
		assertFalse(prefs.contains("prefs_passcode"));
		assertFalse(prefs.contains("prefs_passcode_tries"));
		assertFalse(prefs.getBoolean("passcode_preference", true));
		assertEquals(app.getString(R.string.passcode_reset), ShadowToast.getTextOfLatestToast());
		assertEquals("com.cynotra.intent.action.NOTE_LIST", shadowOf(activity).getNextStartedActivity().getAction());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backAndSearchDoNothingWhileThePasscodeIsAsked() {
		PasscodeActivity activity = launch(null);
		// In enter mode, a full press of back and of search is ignored: the activity neither
		// finishes nor starts anything.
		for (int key : new int[] {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_SEARCH}) {
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		}
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// setting a passcode can still be left with back
		activity = start(new Intent("com.cynotra.intent.action.SET_PASSCODE"));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}
}
