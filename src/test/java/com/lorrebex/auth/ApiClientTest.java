/*
 * Runs one sequence of account calls against the test server. It checks the result codes ApiClient
 * and AccountLoadTask return for a refused login or token, an unreadable reply, a taken email or
 * username, and a password change.
 */
package com.lorrebex.auth;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.lorrebex.account.Account;
import com.lorrebex.account.AccountLoadTask;
import com.lorrebex.server.NotesServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
	@Rule
	public NotesServerRule server = new NotesServerRule();

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void accountCallsAnswerUnauthorizedUnreadableAndTaken() throws Exception {
		String token = server.createAccount("eve@example.com", "secret1");
		server.createAccount("fay@example.com", "secret2");
		ApiClient api = new ApiClient(app);
		AccountInfo info = new AccountInfo();
		assertEquals(2, api.fetchAccountInfo("eve@example.com", "wrong", info));
		Account account = Account.create(app);
		account.authToken = "not-a-token";
		account.loginType = "snaptic";
		account.save();
		// The saved token is not one the server issued. The load is refused with the same code 2
		// as a wrong password, and no server user id is stored.
		assertEquals(Integer.valueOf(2), new AccountLoadTask(app).execute().get());
		assertEquals(-1, Account.create(app).userId);
		// The fault answers only the next /v3/user request, with HTML in place of JSON. The call
		// after it reaches the real handler and logs in by username.
		server.get().failNext("/v3/user", 200, "<html>busy</html>");
		assertEquals(5, api.fetchAccountInfo("eve@example.com", "secret1", info));
		assertEquals(1, api.fetchAccountInfo("eve", "secret1", info));
		assertEquals(token, info.authToken);

		api.setAuthToken(token);
		// Both the email and the username belong to the other account, and the server refuses them
		// with 409.
		assertEquals(8, api.updateAccount("fay@example.com", null, null, null));
		assertEquals(8, api.updateAccount(null, "fay", null, null));
		assertEquals(2, api.updateAccount(null, null, "wrong", "secret3"));
		assertEquals(1, api.updateAccount(null, null, "secret1", "secret3"));
		assertEquals(1, api.fetchAccountInfo("eve@example.com", "secret3", info));
		api.close();
	}
}
