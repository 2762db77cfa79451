/*
 * These tests run SignIn and Busy against the local notes server rule. They cover sign-up followed
 * by sign-in with the stored username, the server's refusals shown as toasts, and the Facebook
 * flow that goes through Busy and ends back in SignIn. submit starts the form with the
 * account-reminder extra, fills both fields, presses the button for the action, then runs the
 * looper until the screen finishes or a toast appears.
 */
package com.cynotra.notepad.activity;

import static com.cynotra.notepad.activity.SignInTest.click;
import static com.cynotra.notepad.activity.SignInTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.cynotra.notepad.R;
import com.lorrebex.account.Account;
import com.lorrebex.server.NotesServerRule;

import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInServerTest {

	@Rule
	public NotesServerRule server = new NotesServerRule();

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Up to 400 rounds of a 25 ms sleep plus a looper idle, about ten seconds, so results posted
	 * from the background get delivered.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Fills the form, submits it and waits for the task's outcome: the screen closes or a toast shows. */
	private static SignIn submit(String action, String login, String password) throws InterruptedException {
		// Clearing the previous toast stops an earlier outcome from ending the wait.
		ShadowToast.reset();
		final SignIn signIn = start(action, SignIn.EXTRA_ACCOUNT_REMINDER);
		signIn.mEmailField.setText(login);
		signIn.mPasswordField.setText(password);
		// Sign-up and sign-in each have their own button, chosen from the action.
		click(signIn, SignIn.ACTION_SIGN_UP.equals(action) ? R.id.form_sign_up_button : R.id.form_sign_in_button);
		await(() -> signIn.isFinishing() || ShadowToast.getLatestToast() != null);
		return signIn;
	}

	@Test
	public void signUpThenSignInWithTheUsername() throws Exception {
		SignIn signIn = submit(SignIn.ACTION_SIGN_UP, "new@mail.example", "secret1");
		assertTrue(signIn.isFinishing());
		Account account = Account.create(app);
		assertTrue(account.isLoggedIn());
		assertEquals("snaptic", account.loginType);
		assertEquals("new@mail.example", account.email);
		// The stored username is the part of the address before the @.
		assertEquals("new", account.username);
		// A successful sign-up also marks the help as shown.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getInt("preferences_help_version_shown", 0) != 0);
		// the sync starts for the new account
		Intent sync = shadowOf(app).getNextStartedService();
		assertEquals("com.cynotra.intent.action.SYNC", sync.getAction());
		assertTrue(sync.getBooleanExtra("com.cynotra.intent.extra.SYNC_ON_SIGNIN", false));

		// Clearing the account lets the next sign-in use only the username and the password.
		account.clear();
		assertTrue(submit(SignIn.ACTION_SIGN_IN, "new", "secret1").isFinishing());
		// The email is filled in from the server, since only the username was typed.
		assertEquals("new@mail.example", Account.create(app).email);
	}

	@Test
	public void theServersAnswersShowOnTheForm() throws Exception {
		server.createAccount("taken@mail.example", "secret1");
		// A wrong password keeps the form open with the unauthorized toast.
		SignIn signIn = submit(SignIn.ACTION_SIGN_IN, "taken@mail.example", "wrong-password");
		assertFalse(signIn.isFinishing());
		assertEquals(signIn.getString(R.string.sign_in_error_unauthorized), ShadowToast.getTextOfLatestToast());
		// Signing up with an address that already exists gives the taken toast.
		signIn = submit(SignIn.ACTION_SIGN_UP, "taken@mail.example", "secret1");
		assertEquals(signIn.getString(R.string.sign_in_error_taken), ShadowToast.getTextOfLatestToast());
		// Once the server is stopped, no answer comes back, and the no-answer toast shows.
		server.get().stop();
		signIn = submit(SignIn.ACTION_SIGN_IN, "taken@mail.example", "secret1");
		assertEquals(signIn.getString(R.string.sign_in_error_no_answer), ShadowToast.getTextOfLatestToast());
		assertFalse(Account.create(app).isLoggedIn());
	}

	@Test
	public void facebookSignsInThroughBusy() throws Exception {
		SignIn signIn = start(SignIn.ACTION_SIGN_IN, null);
		click(signIn, R.id.form_facebook_button);
		// The Facebook button starts an activity for a result, tagged with the Facebook request
		// code.
		ShadowActivity.IntentForResult auth = shadowOf(signIn).getNextStartedActivityForResult();
		assertEquals(SignIn.REQUESTCODE_FACEBOOK_AUTH, auth.requestCode);
		// Busy is started with the same intent, as the system would do.
		final Busy busy = Robolectric.buildActivity(Busy.class, new Intent(auth.intent)).setup().get();
		await(busy::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(busy).getResultCode());
		assertTrue(Account.create(app).isLoggedIn());
		// the sync starts and the account info is loaded, as after the email sign-in
		Intent sync = shadowOf(app).getNextStartedService();
		assertEquals("com.cynotra.intent.action.SYNC", sync.getAction());
		assertTrue(sync.getBooleanExtra("com.cynotra.intent.extra.SYNC_ON_SIGNIN", false));
		// A positive period limit shows that the account info was loaded after sign-in.
		assertTrue(Account.create(app).periodLimit > 0);
		// SignIn finishes only once Busy's OK result is handed back to it.
		shadowOf(signIn).receiveResult(auth.intent, Activity.RESULT_OK, null);
		assertTrue(signIn.isFinishing());

		// a token the server refuses gives the toast, and Busy closes without RESULT_OK
		Account.create(app).clear();
		// An empty token extra is refused by the server.
		final Busy refused = Robolectric.buildActivity(Busy.class, new Intent(auth.intent).putExtra("com.cynotra.notepad.activity.busy.extra.FACEBOOK_TOKEN", "")).setup().get();
		await(refused::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
		assertEquals(refused.getString(R.string.toast_facebook_auth_error), ShadowToast.getTextOfLatestToast());
		assertFalse(Account.create(app).isLoggedIn());
	}
}
