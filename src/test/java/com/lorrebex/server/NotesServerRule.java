package com.lorrebex.server;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.preference.PreferenceManager;

import com.lorrebex.account.Account;
import com.lorrebex.auth.AuthApi;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the stand-in notes server for each test (empty store, free port) and points the app at
 * it: preferences_show_server_option true and noteprefs_server 127.0.0.1:port in the default
 * SharedPreferences. Use as {@code @Rule public NotesServerRule server = new NotesServerRule();}.
 */
public final class NotesServerRule extends ExternalResource {
	private NotesServer server;

	@Override
	protected void before() throws Exception {
		if (System.getProperty("javax.net.ssl.trustStore") == null) {
			System.setProperty("javax.net.ssl.trustStore", "target/notes-server.p12");
			System.setProperty("javax.net.ssl.trustStorePassword", "notes-server");
		}
		server = NotesServer.start();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("preferences_show_server_option", true)
				.putString("noteprefs_server", "127.0.0.1:" + server.getPort())
				.commit();
	}

	@Override
	protected void after() {
		server.stop();
	}

	public NotesServer get() {
		return server;
	}

	/** Signs up through the server's own sign-up path (AuthApi); returns the bearer token. */
	public String createAccount(String pEmail, String pPassword) {
		AuthApi api = new AuthApi(RuntimeEnvironment.getApplication());
		StringBuffer ticket = new StringBuffer();
		StringBuffer code = new StringBuffer();
		StringBuffer token = new StringBuffer();
		assertEquals(1, api.fetchTicket(ticket));
		assertEquals(1, api.signIn(pEmail, pPassword, "test-client", ticket.toString(), true, code));
		assertEquals(1, api.fetchAccessToken(code.toString(), "test-client", "test-secret", token));
		api.close();
		return token.toString();
	}

	/** createAccount, then stores the account on the device as signed in (login type snaptic). */
	public Account signIn(String pEmail, String pPassword) {
		Application app = RuntimeEnvironment.getApplication();
		Account account = Account.create(app);
		account.authToken = createAccount(pEmail, pPassword);
		account.email = pEmail;
		account.loginType = "snaptic";
		return account.save();
	}
}
