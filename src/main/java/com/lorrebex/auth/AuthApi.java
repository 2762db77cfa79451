/*
 * Wraps the login HTTP endpoints on top of ApiClient's get and post helpers. These cover fetching
 * a ticket, signing in or creating an account to obtain an auth code, exchanging a code for a
 * bearer access token, and logging in with a Facebook token into an AccountInfo. The methods can
 * chain by matching field names: fetchTicket's ticket goes into signIn's ticket parameter, and
 * signIn's auth_code goes into fetchAccessToken's code parameter. Each method checks its
 * arguments, sends one request and turns the response into an int status. It then releases the
 * response and returns the payload through the caller's StringBuffer or AccountInfo.
 */
package com.lorrebex.auth;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each call returns 1 on success, 5 when a successful response could not be parsed,
 * 0 on invalid arguments or unhandled failures, and other codes for specific error responses.
 */
public final class AuthApi extends ApiClient {
	public AuthApi(Context pContext) {
		super(pContext);
	}
	
	/**
	 * Clears the buffer before the request, so on any failure it is left empty. A null buffer
	 * returns 0 without sending a request.
	 */
	public final int fetchTicket(StringBuffer pTicketInOut) {
		int status = 0;
		boolean success = false;
		if(pTicketInOut != null) {
			pTicketInOut.setLength(0);
			final HttpResponse response = get("/login/api/bouncer", false);
			if(response != null) {
				if(isSuccess(response)) {
					try {
						final JSONObject obj = parseResult(response);
						if(obj != null) {
							pTicketInOut.append(obj.getString("ticket"));
							success = true;
						}
					} catch(JSONException je) {
						logError("caught a JSONException processing response from GET /login/api/bouncer", je);
					}
					if(success) {
						status = 1;
					} else {
						status = 5;
					}
				} else 
						if(response.getStatusLine().getStatusCode() == 503) {
							status = 14;
						} else if(response.getStatusLine().getStatusCode() == 420) {
							status = 15;
						} else if(response.getStatusLine().getStatusCode() == 429) {
							status = 16;
						} else if(isRetryable(response)) {
							status = 11;
						}
				// Runs for every non-null response, both after the body was read on success and
				// when it was never read on failure.
				releaseResponse(response);
			}
		}
		return status;
	}
	
	/**
	 * Any null or empty string, or a null buffer, returns 0 with no request and leaves the buffer
	 * untouched. pNewAccount only switches between the create and catch endpoints, because both
	 * send the same four parameters.
	 */
	public final int signIn(String pEmail, String pPassword, String pXAuthToken, String pAuthTicket, boolean pNewAccount, StringBuffer pAuthTokenInOut) {
		int status = 0;
		boolean success = false;
		if(pEmail != null && pEmail.length() > 0
				&& pPassword != null && pPassword.length() > 0
						&& pXAuthToken != null && pXAuthToken.length() > 0
								&& pAuthTicket != null && pAuthTicket.length() > 0
										&& pAuthTokenInOut != null) {
			pAuthTokenInOut.setLength(0);
			final String uri;
			if(pNewAccount) {
				uri = "/login/api/create";
			} else {
				uri = "/login/api/catch";
			}
			final List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("email", pEmail));
			parameters.add(new BasicNameValuePair("password", pPassword));
			parameters.add(new BasicNameValuePair("client_id", pXAuthToken));
			parameters.add(new BasicNameValuePair("ticket", pAuthTicket));
			HttpResponse response = post(uri, parameters, false, null);
			if(response != null) {
				if(isSuccess(response)) {
					try {
						final JSONObject obj = parseResult(response);
						if(obj != null) {
							pAuthTokenInOut.append(obj.getString("auth_code"));
							success = true;
						}
					} catch(JSONException je) {
						logError("caught a JSONException processing response from POST " + uri, je);
					}
					if(success) {
						status = 1;
					} else {
						status = 5;
					}
				} else if(isRateLimited(response)) {
					status = 8;
				} else if(isUnauthorized(response)) {
					status = 2;
				} else if(response.getStatusLine().getStatusCode() == 403) {
					status = 17;
				} else if(isRetryable(response)) {
					status = 11;
				}
				releaseResponse(response);
			}
		}
		return status;
	}
	
	/**
	 * Sends an authorization_code grant with a fixed redirect_uri. Unlike the other calls, it
	 * reads access_token from the top level of the body instead of going through parseResult's
	 * status/result envelope.
	 */
	public final int fetchAccessToken(String pAuthCode, String pConsumerKey, String pSecureConsumerKey, StringBuffer pBearerTokenInOut) {
		int status = 0;
		boolean success = false;
		if(pAuthCode != null && pAuthCode.length() > 0
				&& pConsumerKey != null && pConsumerKey.length() > 0
						&& pSecureConsumerKey != null && pSecureConsumerKey.length() > 0
								&& pBearerTokenInOut != null) {
			pBearerTokenInOut.setLength(0);
			final String uri = "/login/api/access_token";
			final List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("code", pAuthCode));
			parameters.add(new BasicNameValuePair("client_id", pConsumerKey));
			parameters.add(new BasicNameValuePair("client_secret", pSecureConsumerKey));
			parameters.add(new BasicNameValuePair("grant_type", "authorization_code"));
			parameters.add(new BasicNameValuePair("redirect_uri", "aknotepad://"));
			HttpResponse response = post(uri, parameters, false, null);
			if(response != null) {
				if(isSuccess(response)) {
					try {
						final HttpEntity entity = response.getEntity();
						final String content = ApiClient.readStream(entity.getContent());
						JSONObject obj = new JSONObject(content);
						pBearerTokenInOut.append(obj.getString("access_token"));
						success = true;
					} catch(JSONException je) {
						logError("caught a JSONException processing response from POST " + uri, je);
					} catch(IOException ioe) {
						logError("caught an IOException processing response from POST " + uri, ioe);
					}
					if(success) {
						status = 1;
					} else {
						status = 5;
					}
				} else if(isRateLimited(response)) {
					status = 8;
				} else if(isUnauthorized(response)) {
					status = 2;
				} else if(isRetryable(response)) {
					status = 11;
				}
				releaseResponse(response);
			}
		}
		return status;
	}
	
	/**
	 * The AccountInfo is not reset; each of id, user_name and bearer_token overwrites its field
	 * only when present in the result. There is no unauthorized branch here, so a rejected token
	 * gives 11 if retryable and 0 otherwise.
	 */
	public final int loginWithFacebook(String pFacebookAccessToken, AccountInfo pInfoInOut) {
		int status = 0;
		boolean success = false;
		if(pFacebookAccessToken != null && pFacebookAccessToken.length() != 0
				&& pInfoInOut != null) {
			final String uri = "/v3/auth/facebook";
			final List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("facebook_token", pFacebookAccessToken));
			HttpResponse response = post(uri, parameters, false, null);
			if(response != null) {
				if(isSuccess(response)) {
					try {
						final JSONObject obj = parseResult(response);
						if(obj != null) {
							if(obj.has("id")) {
								pInfoInOut.userId = obj.getLong("id");
							}
							if(obj.has("user_name")) {
								pInfoInOut.username = obj.getString("user_name");
							}
							if(obj.has("bearer_token")) {
								pInfoInOut.authToken = obj.getString("bearer_token");
							}
							// This tests the field after the update, so a token already stored in
							// pInfoInOut before the call also counts as success. For example, with
							// authToken already "x" and no bearer_token in the result, the call
							// returns 1.
							if(pInfoInOut.authToken != null && pInfoInOut.authToken.length() > 0) {
								success = true;
							}
						}
					} catch(JSONException je) {
						logError("caught a JSONException processing response from POST " + uri, je);
					}
					if(success) {
						status = 1;
					} else {
						status = 5;
					}
				} else if(isRateLimited(response)) {
					status = 8;
				} else if(isRetryable(response)) {
					status = 11;
				}
				releaseResponse(response);
			}
		}
		return status;
	}
	
	/**
	 * @return JSONObject with the "result" field of the returned response if the response is ok, null otherwise
	 */
	private static JSONObject parseResult(HttpResponse pResponse) throws JSONException {
		// Reads the whole body and requires a top-level status of "ok" before returning the nested
		// result object. For example, {"status":"ok","result":{"ticket":"t"}} gives
		// {"ticket":"t"}, while {"status":"error"} gives null. A missing status or result throws
		// JSONException to the caller, and an IOException is logged and yields null; callers map
		// both outcomes to status 5.
		JSONObject returnValue = null;
		try {
			final HttpEntity entity = pResponse.getEntity();
			final String content = ApiClient.readStream(entity.getContent());
			JSONObject obj = new JSONObject(content);
			final String status = obj.getString("status");
			if(status != null && status.equals("ok")) {
				returnValue = obj.getJSONObject("result");
			}
		} catch(IOException ioe) {
			logError("caught an IOException getting json result", ioe);
		}
		return returnValue;
	}
}
