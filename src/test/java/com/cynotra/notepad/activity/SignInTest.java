/*
 * These tests cover SignIn's choice screen. On a larger screen it shows onboarding pages with
 * arrows and analytics events; on a smaller screen it shows a logo above the panel. They also
 * check the buttons that open the sign-in and sign-up forms, and deferring, which sets a reminder
 * a week ahead or -1 for never again. The static start and click helpers are shared with the other
 * SignIn test classes.
 */
package com.cynotra.notepad.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.cynotra.notepad.R;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	/**
	 * The tracker is a single shared instance whose calls list lasts across tests, so it is
	 * cleared before each test.
	 */
	private final GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Before
	public void clearCalls() {
		tracker.calls.clear();
	}

	/**
	 * The extra, if given, is put as boolean true. Idling after setup lets work posted during
	 * start run before the caller looks.
	 */
	static SignIn start(String action, String extra) {
		Intent intent = new Intent(action);
		if (extra != null) {
			intent.putExtra(extra, true);
		}
		SignIn signIn = Robolectric.buildActivity(SignIn.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return signIn;
	}

	/**
	 * Idling after the click runs whatever the click posted to the main looper.
	 */
	static void click(SignIn signIn, int id) {
		signIn.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls up to 50 times with a 20 ms sleep, about one second, without running the main looper.
	 */
	private void awaitCall(String call) throws InterruptedException {
		for (int i = 0; i < 50 && !tracker.calls.contains(call); i++) {
			Thread.sleep(20);
		}
		assertTrue(call, tracker.calls.contains(call));
	}

	@Test
	@Config(qualifiers = "w480dp-h800dp")
	public void onboardingPagesArrowsAndAccountChoices() throws Exception {
		SignIn signIn = start(SignIn.ACTION_DISAMBIGUATION, SignIn.EXTRA_ON_LAUNCH);
		assertEquals(View.VISIBLE, signIn.mPager.getVisibility());
		assertEquals(View.GONE, signIn.mLogo.getVisibility());
		assertEquals(View.VISIBLE, signIn.findViewById(R.id.pager_indicator).getVisibility());
		// the pager is kept square
		assertEquals(signIn.mPager.getWidth(), signIn.mPager.getHeight());
		// The first page's event is sent as soon as the screen loads.
		assertTrue(tracker.calls.contains("event:SignIn/OnboardingSlideSeen/0/0"));

		click(signIn, R.id.onboarding_right_arrow);
		click(signIn, R.id.onboarding_right_arrow);
		// Two presses reach page 2, the last, where the right arrow is hidden.
		assertEquals(2, signIn.mPager.getCurrentItem());
		awaitCall("event:SignIn/OnboardingSlideSeen/2/0");
		assertEquals(View.INVISIBLE, signIn.findViewById(R.id.onboarding_right_arrow).getVisibility());
		click(signIn, R.id.onboarding_left_arrow);
		click(signIn, R.id.onboarding_left_arrow);
		assertEquals(0, signIn.mPager.getCurrentItem());
		assertEquals(View.INVISIBLE, signIn.findViewById(R.id.onboarding_left_arrow).getVisibility());
		// the handler's page message jumps to the last page, and the left arrow shows again
		signIn.mHandler.obtainMessage(0, 2, 0).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, signIn.findViewById(R.id.onboarding_left_arrow).getVisibility());
		// a drag on the indicator while the pager itself is dragged is left to the pager
		long now = SystemClock.uptimeMillis();
		// Nothing is checked after these drags; the test only requires that they go through
		// without throwing.
		for (View view : new View[] { signIn.mPager, signIn.findViewById(R.id.pager_indicator) }) {
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 90, 10, 0));
		}

		// on launch the screen stays under the form it opens
		click(signIn, R.id.button_have_account);
		assertEquals(SignIn.ACTION_SIGN_IN, shadowOf(signIn).getNextStartedActivity().getAction());
		click(signIn, R.id.button_need_account);
		assertEquals(SignIn.ACTION_SIGN_UP, shadowOf(signIn).getNextStartedActivity().getAction());
		// On launch, opening a form leaves this screen running underneath.
		assertFalse(signIn.isFinishing());
		assertTrue(tracker.calls.contains("event:SignIn/Disambiguation/SignUp/0"));

		// from elsewhere it closes
		signIn = start(SignIn.ACTION_DISAMBIGUATION, null);
		// Away from launch, the defer buttons are hidden.
		assertEquals(View.GONE, signIn.findViewById(R.id.button_defer_container).getVisibility());
		click(signIn, R.id.button_need_account);
		assertEquals(SignIn.ACTION_SIGN_UP, shadowOf(signIn).getNextStartedActivity().getAction());
		assertTrue(signIn.isFinishing());
	}

	@Test
	public void deferOnLaunchGoesToTheListWithAReminderInAWeek() {
		SignIn signIn = start(SignIn.ACTION_DISAMBIGUATION, SignIn.EXTRA_ON_LAUNCH);
		// a small screen shows the logo, centred above the panel
		assertEquals(View.VISIBLE, signIn.mLogo.getVisibility());
		assertEquals(View.GONE, signIn.mPager.getVisibility());
		assertEquals(View.GONE, signIn.findViewById(R.id.button_never_again).getVisibility());
		// The gap below the logo must equal its top margin. Logo top plus height plus margin must
		// land on the panel's top, which is the frame height minus the panel height, within 1
		// pixel.
		int frame = signIn.mLogo.getRootView().getHeight();
		int margin = ((RelativeLayout.LayoutParams) signIn.mLogo.getLayoutParams()).topMargin;
		assertTrue(margin > 0);
		assertEquals(signIn.mLogo.getTop() + signIn.mLogo.getHeight() + margin, frame - signIn.mDisambiguationView.getHeight(), 1);

		long before = System.currentTimeMillis();
		click(signIn, R.id.button_defer);
		long reminder = prefs.getLong("preferences_account_reminder_timestamp", 0);
		// 604800000 ms is 7 × 24 × 3600 × 1000, one week. The reminder must fall one week after a
		// time between before and now.
		assertTrue(reminder >= before + 604800000L && reminder <= System.currentTimeMillis() + 604800000L);
		Intent list = shadowOf(signIn).getNextStartedActivity();
		assertEquals(NoteList.class.getName(), list.getComponent().getClassName());
		// The note list is opened with CLEAR_TOP, and the help is marked shown.
		assertTrue((list.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(signIn.isFinishing());
		assertTrue(prefs.getInt("preferences_help_version_shown", 0) != 0);
	}

	@Test
	public void deferFromTheAccountReminder() {
		SignIn signIn = start(SignIn.ACTION_DISAMBIGUATION, SignIn.EXTRA_ACCOUNT_REMINDER);
		assertEquals(View.VISIBLE, signIn.findViewById(R.id.button_never_again).getVisibility());
		long before = System.currentTimeMillis();
		click(signIn, R.id.button_defer);
		assertTrue(prefs.getLong("preferences_account_reminder_timestamp", 0) >= before + 604800000L);
		// Deferring from the reminder sets the next reminder but opens no screen.
		assertNull(shadowOf(signIn).getNextStartedActivity());

		signIn = start(SignIn.ACTION_DISAMBIGUATION, SignIn.EXTRA_ACCOUNT_REMINDER);
		// Never again before defer stores -1 instead of a timestamp and closes the screen.
		click(signIn, R.id.button_never_again);
		click(signIn, R.id.button_defer);
		assertEquals(-1L, prefs.getLong("preferences_account_reminder_timestamp", 0));
		assertTrue(signIn.isFinishing());
		assertTrue(tracker.calls.contains("event:SignIn/Defer/NeverAgain/0"));
	}
}
