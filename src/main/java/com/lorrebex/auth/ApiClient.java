package com.lorrebex.auth;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.cynotra.notepad.activity.NotePreference;
import com.lorrebex.api.CatchNotification;
import com.lorrebex.sync.SyncStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The notes server's HTTP client. Answers are JSON {"status":"ok","result":{...}}. Calls return
 * 1 on success, 2 unauthorized, 5 answer unreadable, 8 rate limited or (account changes) taken,
 * 9 note gone on the server, 10 over quota, 11 retry later, 0 anything else.
 */
public class ApiClient {
	private static final String TAG = "ApiClient";

	private final Context context;
	private final CloseableHttpClient http = HttpClients.createSystem();
	private String authToken;

	public ApiClient(Context pContext) {
		context = pContext;
	}

	public final void setAuthToken(String pAuthToken) {
		authToken = pAuthToken;
	}

	/**
	 * Reads the signed-in account. With a login (email or username) and password those are
	 * checked; with nulls the stored token is used. Fills pInfoInOut on 1.
	 */
	public final int fetchAccountInfo(String pLogin, String pPassword, AccountInfo pInfoInOut) {
		if (pInfoInOut == null) {
			return 0;
		}
		HttpGet get = new HttpGet(NotePreference.getServerUrl(context) + "/v3/user");
		if (pLogin != null && pPassword != null) {
			get.setHeader("Authorization", "Basic " + Base64.encodeToString(
			 (pLogin + ":" + pPassword).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
		} else {
			authorize(get);
		}
		HttpResponse response = execute(get);
		int status = statusOf(response);
		if (status == 1) {
			try {
				JSONObject obj = result(response);
				pInfoInOut.userId = obj.getLong("id");
				pInfoInOut.email = obj.optString("email", "");
				pInfoInOut.username = obj.optString("user_name", "");
				pInfoInOut.createdAt = obj.optLong("account_created_on", -1);
				pInfoInOut.authToken = obj.getString("auth_token");
				pInfoInOut.accountLevel = obj.optInt("account_level", -1);
				pInfoInOut.accountDescription = obj.optString("account_description", "");
				pInfoInOut.periodLimit = obj.optLong("period_limit", -1);
				pInfoInOut.periodUsage = obj.optLong("period_usage", -1);
				pInfoInOut.periodStart = obj.optLong("period_start", -1);
				pInfoInOut.periodEnd = obj.optLong("period_end", -1);
				pInfoInOut.subscriptionEnd = obj.optLong("subscription_end", -1);
			} catch (Exception e) {
				logError("unreadable answer from GET /v3/user", e);
				status = 5;
			}
		}
		releaseResponse(response);
		return status;
	}

	/**
	 * Changes one setting of the signed-in account: the email, the username, or the password
	 * (pPassword the current one, pConfirm the new one). Returns 2 when the server refuses the
	 * value or the current password, 8 when the email or username is taken.
	 */
	public final int updateAccount(String pEmail, String pUsername, String pPassword, String pConfirm) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		if (pEmail != null) {
			parameters.add(new BasicNameValuePair("email", pEmail));
		}
		if (pUsername != null) {
			parameters.add(new BasicNameValuePair("user_name", pUsername));
		}
		if (pPassword != null) {
			parameters.add(new BasicNameValuePair("password", pPassword));
		}
		if (pConfirm != null) {
			parameters.add(new BasicNameValuePair("new_password", pConfirm));
		}
		if (parameters.isEmpty()) {
			return 0;
		}
		HttpResponse response = post("/v3/user", parameters, true);
		int status = statusOf(response);
		if (response != null && response.getStatusLine().getStatusCode() == 400) {
			status = 2;
		} else if (response != null && response.getStatusLine().getStatusCode() == 409) {
			status = 8;
		}
		releaseResponse(response);
		return status;
	}

	/**
	 * Adds to pStatusOut the node id and server modified time of every note the server holds for
	 * the account.
	 */
	public final int fetchServerStatus(List<SyncStatus> pStatusOut) {
		HttpResponse response = get("/v3/notes/status", true);
		int status = noteStatusOf(response);
		if (status == 1) {
			try {
				JSONArray notes = result(response).getJSONArray("notes");
				for (int i = 0; i < notes.length(); i++) {
					JSONObject obj = notes.getJSONObject(i);
					pStatusOut.add(new SyncStatus(-1, obj.getString("id"), obj.getLong("server_modified_at"), 0));
				}
			} catch (Exception e) {
				logError("unreadable answer from GET /v3/notes/status", e);
				status = 5;
			}
		}
		releaseResponse(response);
		return status;
	}

	/** Adds to pNotesOut the server's notes named in pWanted; 9 when one of them is gone. */
	public final int fetchNotes(List<SyncStatus> pWanted, List<Note> pNotesOut) {
		StringBuilder ids = new StringBuilder();
		for (SyncStatus wanted : pWanted) {
			ids.append(ids.length() > 0 ? "," : "").append(wanted.nodeId);
		}
		HttpResponse response = get("/v3/notes?ids=" + encode(ids.toString()), true);
		int status = noteStatusOf(response);
		if (status == 1) {
			try {
				JSONArray notes = result(response).getJSONArray("notes");
				for (int i = 0; i < notes.length(); i++) {
					JSONObject obj = notes.getJSONObject(i);
					pNotesOut.add(new Note(new NoteBuilder()
							.setNodeId(obj.getString("id"))
							.setTitle(obj.getString("title"))
							.setContent(obj.getString("text"))
							.setHasTitle(obj.getInt("has_title"))
							.setCreated(obj.getLong("created_at"))
							.setModifiedAt(obj.getLong("modified_at"))
							.setReminderDate(obj.getLong("reminder_at"))
							.setServerModifiedAt(obj.getLong("server_modified_at"))));
				}
			} catch (Exception e) {
				logError("unreadable answer from GET /v3/notes", e);
				status = 5;
			}
		}
		releaseResponse(response);
		return status;
	}

	/** Uploads a new note; on 1 the note holds its server node id and is no longer pending. */
	public final int createNote(Note pNote) {
		return sendNote("/v3/notes", pNote);
	}

	/** Uploads an edit; on 1 the note holds the server's new modified time. */
	public final int updateNote(Note pNote) {
		return sendNote("/v3/notes/" + encode(pNote.nodeId), pNote);
	}

	/**
	 * Deletes the note on the server if its server modified time is still pServerModifiedAt;
	 * "-1" deletes whatever the server holds.
	 */
	public final int deleteNote(String pNodeId, String pServerModifiedAt) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("server_modified_at", pServerModifiedAt));
		HttpResponse response = post("/v3/notes/" + encode(pNodeId) + "/delete", parameters, true);
		int status = noteStatusOf(response);
		releaseResponse(response);
		return status;
	}

	/** Stores the server's notices for this kind of user with CatchNotification.storeNotifications. */
	public final int checkNotifications(boolean pSignedIn, int pLevel) {
		HttpResponse response = get("/v3/notifications?signed_in=" + pSignedIn + "&level=" + pLevel, pSignedIn);
		int status = statusOf(response);
		if (status == 1) {
			try {
				CatchNotification.storeNotifications(context, result(response).getJSONArray("notifications"));
			} catch (Exception e) {
				logError("unreadable answer from GET /v3/notifications", e);
				status = 5;
			}
		}
		releaseResponse(response);
		return status;
	}

	public static String describeError(int pCode) {
		switch (pCode) {
		case 1: return "ok";
		case 2: return "unauthorized";
		case 5: return "unreadable answer";
		case 8: return "rate limited or taken";
		case 9: return "note not found";
		case 10: return "over quota";
		case 11: return "retry later";
		case 14: return "service unavailable";
		case 15: return "enhance your calm";
		case 16: return "too many requests";
		case 17: return "forbidden";
		default: return "error " + pCode;
		}
	}

	public final void close() {
		try {
			http.close();
		} catch (IOException e) {
			logError("closing the HTTP client", e);
		}
	}

	/** GETs the path on the server, with the bearer token when pAuthorized. Null when it fails. */
	protected final HttpResponse get(String pPath, boolean pAuthorized) {
		HttpGet get = new HttpGet(NotePreference.getServerUrl(context) + pPath);
		if (pAuthorized) {
			authorize(get);
		}
		return execute(get);
	}

	/**
	 * POSTs the form to the path, with the bearer token when pAuthorized and the extra headers
	 * given as name, value pairs. Null when it fails.
	 */
	protected final HttpResponse post(String pPath, List<NameValuePair> pParameters, boolean pAuthorized, String... pHeaders) {
		HttpPost post = new HttpPost(NotePreference.getServerUrl(context) + pPath);
		if (pAuthorized) {
			authorize(post);
		}
		for (int i = 0; pHeaders != null && i + 1 < pHeaders.length; i += 2) {
			post.setHeader(pHeaders[i], pHeaders[i + 1]);
		}
		post.setEntity(new UrlEncodedFormEntity(pParameters, StandardCharsets.UTF_8));
		return execute(post);
	}

	protected static boolean isSuccess(HttpResponse pResponse) {
		int code = pResponse.getStatusLine().getStatusCode();
		return code >= 200 && code < 300;
	}

	protected static boolean isRetryable(HttpResponse pResponse) {
		int code = pResponse.getStatusLine().getStatusCode();
		return code == 408 || code >= 500;
	}

	protected static boolean isRateLimited(HttpResponse pResponse) {
		int code = pResponse.getStatusLine().getStatusCode();
		return code == 420 || code == 429;
	}

	protected static boolean isUnauthorized(HttpResponse pResponse) {
		return pResponse.getStatusLine().getStatusCode() == 401;
	}

	protected static void releaseResponse(HttpResponse pResponse) {
		if (pResponse != null) {
			EntityUtils.consumeQuietly(pResponse.getEntity());
		}
	}

	public static String readStream(InputStream pStream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = pStream.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		pStream.close();
		return out.toString("UTF-8");
	}

	protected static void logError(String pMessage, Throwable pError) {
		Log.e(TAG, pMessage, pError);
	}

	/** Maps an answer to 1 for success, or to the code for its failure; 0 for no answer. */
	protected static int statusOf(HttpResponse pResponse) {
		if (pResponse == null) {
			return 0;
		} else if (isSuccess(pResponse)) {
			return 1;
		} else if (isUnauthorized(pResponse)) {
			return 2;
		} else if (isRateLimited(pResponse)) {
			return 8;
		} else if (isRetryable(pResponse)) {
			return 11;
		}
		return 0;
	}

	/** The "result" object of an ok answer. */
	protected static JSONObject result(HttpResponse pResponse) throws IOException, JSONException {
		JSONObject obj = new JSONObject(readStream(pResponse.getEntity().getContent()));
		if (!"ok".equals(obj.getString("status"))) {
			throw new JSONException("status " + obj.getString("status"));
		}
		return obj.getJSONObject("result");
	}

	private int sendNote(String pPath, Note pNote) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("title", pNote.title));
		parameters.add(new BasicNameValuePair("text", pNote.note));
		parameters.add(new BasicNameValuePair("has_title", Integer.toString(pNote.hasTitle)));
		parameters.add(new BasicNameValuePair("created_at", Long.toString(pNote.created)));
		parameters.add(new BasicNameValuePair("modified_at", Long.toString(pNote.modified)));
		parameters.add(new BasicNameValuePair("reminder_at", Long.toString(pNote.reminderDate)));
		HttpResponse response = post(pPath, parameters, true);
		int status = noteStatusOf(response);
		if (status == 1) {
			try {
				JSONObject obj = result(response);
				pNote.nodeId = obj.getString("id");
				pNote.serverModifiedAt = obj.getLong("server_modified_at");
				pNote.pendingOp = 0;
			} catch (Exception e) {
				logError("unreadable answer from POST " + pPath, e);
				status = 5;
			}
		}
		releaseResponse(response);
		return status;
	}

	/** statusOf, with 9 for a note the server doesn't hold and 10 for over quota. */
	private static int noteStatusOf(HttpResponse pResponse) {
		if (pResponse != null && pResponse.getStatusLine().getStatusCode() == 404) {
			return 9;
		} else if (pResponse != null && pResponse.getStatusLine().getStatusCode() == 402) {
			return 10;
		}
		return statusOf(pResponse);
	}

	private static String encode(String pValue) {
		try {
			return URLEncoder.encode(pValue, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private void authorize(HttpRequestBase pRequest) {
		if (authToken != null && authToken.length() > 0) {
			pRequest.setHeader("Authorization", "Bearer " + authToken);
		}
	}

	private HttpResponse execute(HttpRequestBase pRequest) {
		try {
			return http.execute(pRequest);
		} catch (IOException e) {
			logError("no answer to " + pRequest.getMethod() + " " + pRequest.getURI(), e);
			return null;
		}
	}
}
