// Stand-in for the notes server, an outside service that is not to be had here. A small HTTPS
// server (JDK com.sun.net.httpserver) on 127.0.0.1, on a free port, with an in-memory store of
// accounts, notes and notices. It serves every path AuthApi and ApiClient call, and /login/google.
// Its key store is the file javax.net.ssl.trustStore names (password
// javax.net.ssl.trustStorePassword), which the build makes with keytool, so the same JVM trusts it.
package com.lorrebex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The contract: answers are {"status":"ok","result":{...}} (the access token top-level); HTTP 401
 * for a missing or wrong login, ticket, code or token; 403 for a sign-up with a known email; 409
 * for an email or username taken; 400 for a wrong current password; 404 for a note it doesn't
 * hold; 402 when a note upload would pass the account's period limit (bytes of note text).
 */
public final class NotesServer {
	private static final long DAY = 24L * 60 * 60 * 1000;

	/** One account and its notes, by node id. */
	private static final class Account {
		long id;
		String email = "";
		String userName = "";
		String password = "";
		String token = UUID.randomUUID().toString();
		long createdOn = System.currentTimeMillis();
		long periodLimit = 10L * 1024 * 1024;
		long periodUsage;
		final Map<String, JSONObject> notes = new TreeMap<String, JSONObject>();
	}

	private final HttpsServer server;
	private final List<Account> accounts = new ArrayList<Account>();
	private final List<String> tickets = new ArrayList<String>();
	private final Map<String, Account> codes = new HashMap<String, Account>();
	private final Map<String, Account> facebookTokens = new HashMap<String, Account>();
	private final List<JSONObject> notices = new ArrayList<JSONObject>();
	private final Map<String, Object[]> faults = new HashMap<String, Object[]>();
	private long nextNodeId = 1000001;
	private long lastModified;

	private NotesServer(HttpsServer pServer) {
		server = pServer;
	}

	/** Starts a server with an empty store on a free port of 127.0.0.1. */
	public static NotesServer start() throws Exception {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		final NotesServer notes = new NotesServer(https);
		https.createContext("/", exchange -> notes.handle(exchange));
		https.start();
		return notes;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Makes the next request to pPath answer HTTP pCode with pBody, whatever it asks. */
	public synchronized void failNext(String pPath, int pCode, String pBody) {
		faults.put(pPath, new Object[] { pCode, pBody });
	}

	/**
	 * Adds a notice as GET /v3/notifications returns it (id, message, uri, start_at, stop_at,
	 * analytics); pSignedIn and pLevel, when not null, limit it to those users.
	 */
	public synchronized void addNotice(JSONObject pNotice, Boolean pSignedIn, Integer pLevel) throws JSONException {
		notices.add(new JSONObject().put("notice", pNotice).putOpt("signed_in", pSignedIn).putOpt("level", pLevel));
	}

	/** The account's notes as the server holds them, by node id (as another device sees them). */
	public synchronized Map<String, JSONObject> notes(String pLogin) {
		return new TreeMap<String, JSONObject>(find(pLogin).notes);
	}

	/** Changes a note's text on the server, as an edit from another device does. */
	public synchronized void editNote(String pLogin, String pNodeId, String pText) throws JSONException {
		find(pLogin).notes.get(pNodeId).put("text", pText).put("server_modified_at", nextModified());
	}

	/** Deletes a note on the server, as a deletion from another device does. */
	public synchronized void deleteNote(String pLogin, String pNodeId) {
		find(pLogin).notes.remove(pNodeId);
	}

	/** Sets how many bytes of note text the account may upload in its period. */
	public synchronized void setPeriodLimit(String pLogin, long pBytes) {
		find(pLogin).periodLimit = pBytes;
	}

	private synchronized void handle(HttpExchange pExchange) throws IOException {
		String path = pExchange.getRequestURI().getPath();
		Map<String, String> form = parse(pExchange.getRequestURI().getRawQuery());
		form.putAll(parse(new String(pExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		Object[] fault = faults.remove(path);
		try {
			if (fault != null) {
				send(pExchange, (Integer) fault[0], (String) fault[1]);
			} else {
				route(pExchange, pExchange.getRequestMethod() + " " + path, form);
			}
		} catch (JSONException e) {
			send(pExchange, 500, "{\"status\":\"error\"}");
		}
	}

	private void route(HttpExchange pExchange, String pRequest, Map<String, String> pForm) throws IOException, JSONException {
		Account account = authorized(pExchange.getRequestHeaders().getFirst("Authorization"));
		String[] parts = pRequest.split("/");
		if (pRequest.equals("GET /login/api/bouncer")) {
			String ticket = UUID.randomUUID().toString();
			tickets.add(ticket);
			ok(pExchange, new JSONObject().put("ticket", ticket));
		} else if (pRequest.equals("POST /login/api/create") || pRequest.equals("POST /login/api/catch")) {
			boolean create = pRequest.endsWith("create");
			String email = pForm.get("email");
			account = find(email);
			if (!tickets.remove(pForm.get("ticket")) || isEmpty(pForm.get("client_id"))) {
				send(pExchange, 401, "{\"status\":\"error\"}");
			} else if (create && (account != null || isEmpty(email))) {
				send(pExchange, 403, "{\"status\":\"error\"}");
			} else if (!create && (account == null || !account.password.equals(pForm.get("password")))) {
				send(pExchange, 401, "{\"status\":\"error\"}");
			} else {
				if (create) {
					account = newAccount(email, email.split("@")[0]);
					account.password = pForm.get("password");
				}
				String code = UUID.randomUUID().toString();
				codes.put(code, account);
				ok(pExchange, new JSONObject().put("auth_code", code));
			}
		} else if (pRequest.equals("POST /login/api/access_token")) {
			account = codes.remove(pForm.get("code"));
			if (account == null || isEmpty(pForm.get("client_id")) || isEmpty(pForm.get("client_secret"))) {
				send(pExchange, 401, "{\"status\":\"error\"}");
			} else {
				send(pExchange, 200, new JSONObject().put("access_token", account.token).toString());
			}
		} else if (pRequest.equals("POST /v3/auth/facebook")) {
			String token = pForm.get("facebook_token");
			if (isEmpty(token)) {
				send(pExchange, 401, "{\"status\":\"error\"}");
				return;
			}
			if (!facebookTokens.containsKey(token)) {
				facebookTokens.put(token, newAccount("", "facebook" + (accounts.size() + 1)));
			}
			account = facebookTokens.get(token);
			ok(pExchange, new JSONObject().put("id", account.id).put("user_name", account.userName).put("bearer_token", account.token));
		} else if (pRequest.equals("GET /login/google")) {
			account = newAccount("", "google" + (accounts.size() + 1));
			pExchange.getResponseHeaders().set("Location", pForm.get("redirect_uri") + "#access_token=" + account.token);
			pExchange.sendResponseHeaders(302, -1);
			pExchange.close();
		} else if (pRequest.equals("GET /v3/notifications")) {
			JSONArray list = new JSONArray();
			for (JSONObject notice : notices) {
				if ((!notice.has("signed_in") || String.valueOf(notice.getBoolean("signed_in")).equals(pForm.get("signed_in")))
						&& (!notice.has("level") || String.valueOf(notice.getInt("level")).equals(pForm.get("level")))) {
					list.put(notice.getJSONObject("notice"));
				}
			}
			ok(pExchange, new JSONObject().put("notifications", list));
		} else if (account == null) {
			send(pExchange, 401, "{\"status\":\"error\"}");
		} else if (pRequest.equals("GET /v3/user")) {
			ok(pExchange, describe(account));
		} else if (pRequest.equals("POST /v3/user")) {
			updateAccount(pExchange, account, pForm);
		} else if (pRequest.equals("GET /v3/notes/status")) {
			JSONArray status = new JSONArray();
			for (JSONObject note : account.notes.values()) {
				status.put(new JSONObject().put("id", note.getString("id")).put("server_modified_at", note.getLong("server_modified_at")));
			}
			ok(pExchange, new JSONObject().put("notes", status));
		} else if (pRequest.equals("GET /v3/notes")) {
			JSONArray notes = new JSONArray();
			for (String id : pForm.get("ids").split(",")) {
				if (!account.notes.containsKey(id)) {
					send(pExchange, 404, "{\"status\":\"error\"}");
					return;
				}
				notes.put(account.notes.get(id));
			}
			ok(pExchange, new JSONObject().put("notes", notes));
		} else if (pRequest.startsWith("POST /v3/notes/") && parts.length == 5 && parts[4].equals("delete")) {
			JSONObject note = account.notes.get(parts[3]);
			String at = pForm.get("server_modified_at");
			if (note == null) {
				send(pExchange, 404, "{\"status\":\"error\"}");
			} else if (!"-1".equals(at) && !String.valueOf(note.getLong("server_modified_at")).equals(at)) {
				send(pExchange, 409, "{\"status\":\"error\"}");
			} else {
				account.notes.remove(parts[3]);
				ok(pExchange, new JSONObject().put("id", parts[3]));
			}
		} else if (pRequest.equals("POST /v3/notes") || (pRequest.startsWith("POST /v3/notes/") && parts.length == 4)) {
			String id = parts.length == 3 ? Long.toString(nextNodeId++) : parts[3];
			int size = pForm.get("text").getBytes(StandardCharsets.UTF_8).length;
			if (parts.length == 4 && !account.notes.containsKey(id)) {
				send(pExchange, 404, "{\"status\":\"error\"}");
			} else if (account.periodUsage + size > account.periodLimit) {
				send(pExchange, 402, "{\"status\":\"error\"}");
			} else {
				account.periodUsage += size;
				JSONObject note = new JSONObject().put("id", id).put("title", pForm.get("title")).put("text", pForm.get("text"))
						.put("has_title", Integer.parseInt(pForm.get("has_title")))
						.put("created_at", Long.parseLong(pForm.get("created_at")))
						.put("modified_at", Long.parseLong(pForm.get("modified_at")))
						.put("reminder_at", Long.parseLong(pForm.get("reminder_at")))
						.put("server_modified_at", nextModified());
				account.notes.put(id, note);
				ok(pExchange, new JSONObject().put("id", id).put("server_modified_at", note.getLong("server_modified_at")));
			}
		} else {
			send(pExchange, 404, "{\"status\":\"error\"}");
		}
	}

	/** email, user_name, or password (the current one) with new_password. */
	private void updateAccount(HttpExchange pExchange, Account pAccount, Map<String, String> pForm) throws IOException, JSONException {
		String email = pForm.get("email");
		String userName = pForm.get("user_name");
		Account other = find(email != null ? email : userName);
		if (other != null && other != pAccount) {
			send(pExchange, 409, "{\"status\":\"error\"}");
		} else if (pForm.containsKey("new_password")
				&& (!pAccount.password.equals(pForm.get("password")) || isEmpty(pForm.get("new_password")))) {
			send(pExchange, 400, "{\"status\":\"error\"}");
		} else if ((email != null && isEmpty(email)) || (userName != null && isEmpty(userName))) {
			send(pExchange, 400, "{\"status\":\"error\"}");
		} else {
			pAccount.email = email != null ? email : pAccount.email;
			pAccount.userName = userName != null ? userName : pAccount.userName;
			pAccount.password = pForm.containsKey("new_password") ? pForm.get("new_password") : pAccount.password;
			ok(pExchange, describe(pAccount));
		}
	}

	private JSONObject describe(Account pAccount) throws JSONException {
		return new JSONObject().put("id", pAccount.id).put("email", pAccount.email).put("user_name", pAccount.userName)
				.put("account_created_on", pAccount.createdOn).put("auth_token", pAccount.token)
				.put("account_level", 0).put("account_description", "free")
				.put("period_limit", pAccount.periodLimit).put("period_usage", pAccount.periodUsage)
				.put("period_start", pAccount.createdOn).put("period_end", pAccount.createdOn + 30 * DAY)
				.put("subscription_end", 0);
	}

	/** The account of a bearer token, or of an HTTP Basic email or username and password. */
	private Account authorized(String pHeader) {
		if (pHeader != null && pHeader.startsWith("Bearer ")) {
			for (Account account : accounts) {
				if (account.token.equals(pHeader.substring(7))) {
					return account;
				}
			}
		} else if (pHeader != null && pHeader.startsWith("Basic ")) {
			String[] login = new String(Base64.getDecoder().decode(pHeader.substring(6)), StandardCharsets.UTF_8).split(":", 2);
			Account account = find(login[0]);
			if (account != null && login.length == 2 && !isEmpty(login[1]) && account.password.equals(login[1])) {
				return account;
			}
		}
		return null;
	}

	/** The account with this email or username. */
	private Account find(String pLogin) {
		for (Account account : accounts) {
			if (!isEmpty(pLogin) && (pLogin.equalsIgnoreCase(account.email) || pLogin.equalsIgnoreCase(account.userName))) {
				return account;
			}
		}
		return null;
	}

	private Account newAccount(String pEmail, String pUserName) {
		Account account = new Account();
		account.id = accounts.size() + 1;
		account.email = pEmail;
		account.userName = find(pUserName) == null ? pUserName : pUserName + account.id;
		accounts.add(account);
		return account;
	}

	private long nextModified() {
		lastModified = Math.max(System.currentTimeMillis(), lastModified + 1);
		return lastModified;
	}

	private static boolean isEmpty(String pValue) {
		return pValue == null || pValue.length() == 0;
	}

	private static Map<String, String> parse(String pForm) {
		Map<String, String> values = new HashMap<String, String>();
		for (String pair : pForm == null || pForm.isEmpty() ? new String[0] : pForm.split("&")) {
			String[] nameValue = pair.split("=", 2);
			values.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
					nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
		}
		return values;
	}

	private static void ok(HttpExchange pExchange, JSONObject pResult) throws IOException, JSONException {
		send(pExchange, 200, new JSONObject().put("status", "ok").put("result", pResult).toString());
	}

	private static void send(HttpExchange pExchange, int pCode, String pBody) throws IOException {
		byte[] body = pBody.getBytes(StandardCharsets.UTF_8);
		pExchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		pExchange.sendResponseHeaders(pCode, body.length);
		try (OutputStream out = pExchange.getResponseBody()) {
			out.write(body);
		}
	}
}
