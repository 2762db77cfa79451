/*
 * These tests check SignIn's sign-in and sign-up forms without a server. They cover the warnings
 * shown once typing pauses, the check on submit with its analytics event and no toast, the switch
 * button that swaps forms, the spinner of device accounts, and the links that open the browser.
 * They reuse SignInTest.start and SignInTest.click.
 */
package com.cynotra.notepad.activity;

import static com.cynotra.notepad.activity.SignInTest.click;
import static com.cynotra.notepad.activity.SignInTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.cynotra.notepad.R;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInFormTest {

	/**
	 * Moving the main looper's clock on by a second lets the delayed work queued by the text
	 * change run before the warnings are read.
	 */
	private static void type(EditText field, String text) {
		field.setText(text);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void signUpChecksTheEmailAndPasswordAsTypedAndOnSubmit() {
		SignIn signIn = start(SignIn.ACTION_SIGN_UP, null);
		assertEquals(View.VISIBLE, signIn.findViewById(R.id.form_sign_up_button).getVisibility());
		assertEquals(View.GONE, signIn.findViewById(R.id.form_sign_in_button).getVisibility());
		// each field is checked once typing pauses
		type(signIn.mPasswordField, "abcde");
		assertEquals(View.VISIBLE, signIn.mPasswordWarning.getVisibility());
		assertEquals(View.GONE, signIn.mEmailWarning.getVisibility());
		type(signIn.mEmailField, "bad address");
		assertEquals(View.VISIBLE, signIn.mEmailWarning.getVisibility());
		// Six characters clears the password warning, and "name@host" passes without a dot.
		type(signIn.mPasswordField, "abcdef");
		type(signIn.mEmailField, "name@host");
		assertEquals(View.GONE, signIn.mPasswordWarning.getVisibility());
		assertEquals(View.GONE, signIn.mEmailWarning.getVisibility());

		GoogleAnalyticsTracker.getInstance().calls.clear();
		// The text is set without the pause, so the warnings below come from the button press
		// alone.
		signIn.mEmailField.setText("bad@");
		signIn.mPasswordField.setText("abc");
		click(signIn, R.id.form_sign_up_button);
		assertEquals(View.VISIBLE, signIn.mEmailWarning.getVisibility());
		assertEquals(View.VISIBLE, signIn.mPasswordWarning.getVisibility());
		assertTrue(GoogleAnalyticsTracker.getInstance().calls.contains("event:SignIn/Go/EmailPasswordInvalid/0"));
		// Invalid entries show warnings and an analytics event, but no toast.
		assertNull(ShadowToast.getLatestToast());

		// the switch opens the sign-in form with the same extras
		click(signIn, R.id.form_switch_button);
		Intent next = shadowOf(signIn).getNextStartedActivity();
		assertEquals(SignIn.ACTION_SIGN_IN, next.getAction());
		// The form finishes when it hands over to the other form.
		assertTrue(signIn.isFinishing());
	}

	@Test
	public void signInTakesAUsernameAndTheDevicesAccounts() {
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("me@mail.example", "com.google"));
		SignIn signIn = start(SignIn.ACTION_SIGN_IN, SignIn.EXTRA_ON_LAUNCH);
		Spinner emails = (Spinner) signIn.findViewById(R.id.form_emails);
		assertEquals(View.VISIBLE, emails.getVisibility());
		// One device account plus one more entry. Picking index 1 brings back the typed email
		// field.
		assertEquals(2, emails.getCount());
		assertEquals(View.GONE, signIn.mEmailField.getVisibility());
		emails.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, signIn.mEmailField.getVisibility());
		// sign-in shows no warnings for a username or a short password
		type(signIn.mEmailField, "someone");
		type(signIn.mPasswordField, "abc");
		assertEquals(View.GONE, signIn.mEmailWarning.getVisibility());
		assertEquals(View.GONE, signIn.mPasswordWarning.getVisibility());

		click(signIn, R.id.form_switch_button);
		Intent next = shadowOf(signIn).getNextStartedActivity();
		assertEquals(SignIn.ACTION_SIGN_UP, next.getAction());
		// The on-launch extra is carried over to the sign-up form.
		assertTrue(next.getBooleanExtra(SignIn.EXTRA_ON_LAUNCH, false));
	}

	@Test
	public void forgotPasswordTermsAndGoogleOpenTheBrowser() {
		// With the server option on, links are built from the stored host and port instead of the
		// default.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("preferences_show_server_option", true).putString("noteprefs_server", "127.0.0.1:8443").commit();
		SignIn signIn = start(SignIn.ACTION_SIGN_IN, null);
		ShadowActivity shadow = shadowOf(signIn);
		click(signIn, R.id.form_forgot_password);
		// The forgot-password page is opened over https on that server.
		assertEquals("https://127.0.0.1:8443/forgotPasswordMobile.action", shadow.getNextStartedActivity().getDataString());
		click(signIn, R.id.form_google_button);
		ShadowActivity.IntentForResult google = shadow.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_VIEW, google.intent.getAction());
		assertEquals("/login/google", google.intent.getData().getPath());
		// Scheme and authority are checked apart from the path, since the google link may carry a
		// query.
		assertEquals("https://127.0.0.1:8443", google.intent.getData().getScheme() + "://" + google.intent.getData().getAuthority());

		signIn = start(SignIn.ACTION_SIGN_UP, null);
		// The sign-up form hides the forgot-password link.
		assertEquals(View.GONE, signIn.findViewById(R.id.form_forgot_password).getVisibility());
		click(signIn, R.id.form_tou_button);
		assertEquals(signIn.getString(R.string.uri_snaptic_terms_of_use), shadowOf(signIn).getNextStartedActivity().getDataString());

		// offline only a toast shows
		ConnectivityManager cm = (ConnectivityManager) signIn.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		// Clearing earlier starts means a null below proves that nothing was started while
		// offline.
		shadowOf(signIn).clearNextStartedActivities();
		click(signIn, R.id.form_google_button);
		assertNull(shadowOf(signIn).getNextStartedActivity());
		assertEquals(signIn.getString(R.string.snaptic_sync_account_toast_no_network), ShadowToast.getTextOfLatestToast());
	}
}
