package com.lorrebex.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;
import android.util.TimeFormatException;

import com.cynotra.notepad.R;
import com.cynotra.notepad.provider.Notifications;
import com.cynotra.notepad.provider.NotificationsProvider;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.mixpanel.android.mpmetrics.MPMetrics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One notification parsed from the JSON blob. startAt and stopAt are epoch milliseconds, and 0
 * means unset.
 */
public class CatchNotification {
	private static final String JSON_ERROR_MESSAGE = "problem parsing notification JSON";
	
	/**
	 * preference key for the JSON representation of current notifications
	 */
	public static final String KEY_NOTIFICATION_BLOB = "com.cynotra.notes.KEY_NOTIFICATION_BLOB";
	
	public String identifier = null;
	public String message = null;
	public Uri uri = null;
	public long startAt = 0;
	public long stopAt = 0;
	public String analyticsId = null;
	public String analyticsProperties = null;
	
	/**
	 * stores the specified JSON-encoded blob of notification information. will
	 * not commit if it or the specified context is null
	 * 
	 * @param context - the context
	 * @param blob - the JSON-encoded blob
	 */
	public static void storeNotifications(Context context, JSONArray blob) {
		// A null context or blob leaves both the stored preference and the database unchanged.
		if(context != null && blob != null) {
			PreferenceManager.getDefaultSharedPreferences(context)
					.edit().putString(KEY_NOTIFICATION_BLOB, blob.toString())
					.commit();
			
			// insert new notifications into db
						
			Object parser = setupTime();
			// At most one of time and format is non-null. If setup failed, both are null and every
			// timestamp parses to 0.
			Time time = parser instanceof Time ? (Time) parser : null;
			SimpleDateFormat format = parser instanceof SimpleDateFormat ? (SimpleDateFormat) parser : null;
			CatchNotification notification = null;
			
			// Each entry is parsed separately, so a malformed entry is logged and skipped without
			// stopping the others.
			for(int i = 0; i < blob.length(); ++i) {
				try {
					if((notification = fromJSON(context, blob.getJSONObject(i), time, format)) != null) {
						Cursor cursor = context.getContentResolver()
								.query(Notifications.CONTENT_URI, 
										NotificationsProvider.PROJECTION, 
										"identifier == ?", 
										new String[] { notification.identifier }, null);
						
						if(cursor != null) {
							// A row is inserted only for an identifier not already present, so
							// storing the blob again never resets a state that was already
							// recorded.
							if(cursor.getCount() == 0) {
								ContentValues values = new ContentValues(1);
								values.put("identifier", notification.identifier);
								context.getContentResolver().insert(Notifications.CONTENT_URI, values);
							}
							cursor.close();
						}
					}
				} catch (JSONException e) {
					Log.e(context.getString(R.string.app_name), JSON_ERROR_MESSAGE, e);
				}
			}
		}
	}
	
	/**
	 * gets the notification that can be displayed to the user, if one exists
	 * 
	 * @param context - the context
	 * @return the notification that can be displayed to the user, or null if
	 * no such notification exists or there's a problem otherwise
	 */
	public static CatchNotification getActiveNotification(Context context) {
		CatchNotification toReturn = null;
		String blob = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_NOTIFICATION_BLOB, null);
		if(blob == null) {
			// nothing to return
			return toReturn;
		}
		
		Object parser = setupTime();
		Time time = parser instanceof Time ? (Time) parser : null;
		SimpleDateFormat format = parser instanceof SimpleDateFormat ? (SimpleDateFormat) parser : null;
		CatchNotification notification = null;
		JSONArray array = null;
		
		try {
			array = new JSONArray(blob);
			// This returns the first entry in array order that is inside its time window and has a
			// stored state of 0 or 1. Later entries are not examined once one is found.
			for(int i = 0; i < array.length(); ++i) {
				if((notification = fromJSON(
						context, array.getJSONObject(i), time, format)) == null) {
					continue;
				}
				
				long now = System.currentTimeMillis();
				// A startAt of 0 (missing or unparsable) is always in the past, so such an entry
				// is eligible immediately.
				if(now < notification.startAt) {
					// this notification shouldn't be displayed yet
					continue;
				}
				
				// A stopAt of 0 means no expiry. Otherwise the entry counts as expired from stopAt
				// itself onwards.
				if(notification.stopAt != 0 && now >= notification.stopAt) {
					// this notification expired
					continue;
				}
				
				// this notification isn't a candidate for display unless it 
				// hasn't been interacted with yet
				Cursor cursor = context.getContentResolver()
						.query(Notifications.CONTENT_URI,
								NotificationsProvider.PROJECTION, 
								"identifier == ?", 
								new String[] { notification.identifier }, null);
				
				if(cursor != null) {
					// An identifier with no database row is passed over, so only entries already
					// stored through storeNotifications can be returned.
					if(cursor.moveToFirst()) {
						int col = cursor.getColumnIndex("state");
						if(cursor.getInt(col) <= 1) {
							// the user hasnt' interacted with this one
							toReturn = notification;
						}
					}
					cursor.close();
				}
				
				if(toReturn != null) {
					break;
				}
			}
		} catch (JSONException e) {
			// A non-object entry or an unparsable blob aborts the whole search and returns null,
			// whereas storeNotifications skips the bad entry and continues.
			Log.e(context.getString(R.string.app_name), JSON_ERROR_MESSAGE, e);
			toReturn = null;
		}
		
		return toReturn;
	}
	
	/**
	 * extracts the analytics properties from the given notification object
	 * if they exist. the properties will be returned via an hashmap mapping 
	 * them to their values
	 * 
	 * @param context - the context
	 * @param notification - the catch notification
	 * @return the analytics properties, null if the notification or its
	 * properties are null or the properties can't be parsed
	 */
	public static HashMap<String, String> getAnalyticsProperties(Context context, CatchNotification notification) {
		HashMap<String, String> properties = null;
		
		if(notification != null && notification.analyticsProperties != null) {
			properties = new HashMap<String, String>();
			
			try {				
				JSONObject object = new JSONObject(notification.analyticsProperties);
				JSONArray keys = object.names();
				// names() is null for an empty object, which gives an empty map
				for(int i = 0; keys != null && i < keys.length(); ++i) {
					// Every value is stored in string form; for example, {"plan":2} maps plan to
					// "2".
					properties.put(keys.getString(i), object.getString(keys.getString(i)));
				}
			} catch(JSONException e) {
				Log.e(context.getString(R.string.app_name), JSON_ERROR_MESSAGE, e);
				// A parse failure discards any entries already copied, so the result is null
				// rather than a partial map.
				properties = null;
			}
		}
		
		return properties;
	}
	
	/**
	 * Notifications can be in one of four different states:
	 * 
	 * 0 (pending) - a pending notification is one that the user 
	 * has not yet seen
	 * 
	 * 1 (displayed) - a displayed notification is one that has been
	 * presented to the user, but not yet definitively dismissed/clicked by
	 * the user
	 * 
	 * 2 (dismissed) - a dismissed notification is one the user has 
	 * explicitly dismissed
	 * 
	 * 3 (clicked) - a clicked notification is one the user
	 * has clicked on
	 *  
	 * this method sets a given notification to a notification state IFF the
	 * specified identifier is currently in a state before the new state
	 * 
	 * @param context - the context 
	 * @param notification - the notification 
	 * @param state - the new state
	 * @param mixpanel - the mixpanel instance
	 * @param tracker - the ga tracker instance
	 */
	public static void setNotificationState(final Context context,
											final CatchNotification notification,
											final int state, final MPMetrics mixpanel,
											final GoogleAnalyticsTracker tracker) {
		if(notification == null || state < 0 || state > 3) {
			// nothing to do here
			return;
		}
		
		Thread thread = new Thread(new Runnable() {			
			@Override
			public void run() {
				// hit the contentservice to get current state
				final String where = "identifier == ?";
				final String[] whereArgs = new String[] { notification.identifier };
				String suffix = "";
				String ga = "";
				// If no row exists, dbState equals the requested state, which matches none of the
				// transitions below, so nothing is updated.
				int dbState = state;
				ContentValues values = new ContentValues();
				Cursor cursor = context.getContentResolver()
						.query(Notifications.CONTENT_URI, NotificationsProvider.PROJECTION, 
								where, whereArgs, null);
				
				if(cursor != null) {					
					if(cursor.moveToFirst()) {
						int col = cursor.getColumnIndex("state");
						dbState = cursor.getInt(col);
					}
					cursor.close();
				}
				
				// Allowed moves are 0 to 1, and 0 or 1 to 2 or 3. Every other pair, including
				// moving backwards, switching between 2 and 3, or setting 0, leaves values empty.
				if(dbState == 0 && state == 1) {
					suffix = "_displayed";
					ga = "Displayed";
					values.put("state", state);
				} else if(dbState <= 1 && state == 3) {
					suffix = "_clicked";
					ga = "Clicked";
					values.put("state", state);
				} else if(dbState <= 1 && state == 2) {
					suffix = "_dismissed";
					ga = "Dismissed";
					values.put("state", state);
				}
				
				// Analytics are sent only after a real transition, so repeating a call with the
				// same state reports only once.
				if(values.size() > 0) {
					// we've changed the state
					
					context.getContentResolver().update(
							Notifications.CONTENT_URI, values, where, whereArgs);
					
					HashMap<String, String> properties = 
							getAnalyticsProperties(context, notification);			
					
					// The event name is analyticsId plus the suffix, so "promo" becomes
					// "promo_clicked". The event is skipped when the properties are missing or
					// fail to parse.
					if(mixpanel != null && suffix.length() > 0 && properties != null) {
						mixpanel.event(notification.analyticsId + suffix,
								getAnalyticsProperties(context, notification));
					}
					
					if(tracker != null && ga.length() > 0) {
						tracker.trackEvent("CatchNotifications",
								notification.analyticsId, ga, 0);
					}
				}
			}
		});
		thread.start();
	}	

	/**
	 * creates the RFC3339 parser for this platform
	 * 
	 * @return a Time on api 6 and later, otherwise a SimpleDateFormat, or
	 * null if setup fails
	 */
	private static Object setupTime() {
		// setup the appropriate date conversion thingie
		
		try {
			// Build.VERSION.SDK is a string, and a parse failure returns null.
			int sdk = Integer.parseInt(Build.VERSION.SDK);
			if(sdk >= 6) {
				// from android api 6, android.text.format.Time can handle RFC3339
				return new Time();
			} else {
				/*
				 * SimpleDateFormat is only *compliant* in minor aspects with RFC3339, but it 
				 * parses most strings correctly
				 */
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				// This pattern requires milliseconds and a literal Z. A timestamp without
				// fractional seconds or with a numeric offset fails to parse and yields 0.
				try {
					// this is OK since all dates are GMT
					format.setTimeZone(TimeZone.getTimeZone("GMT+0"));
					format.setLenient(true);
				} catch (Exception e) { }
				return format;
			}
		} catch (Exception e) { }
		return null;
	}
	
	/**
	 * Converts an RFC 3339 timestamp to epoch milliseconds. Null, empty, the text "null", and
	 * unparsable input all give 0, which callers treat as unset.
	 */
	private static long parse3339(String string, Context context, Time time, SimpleDateFormat format) {
		long value = 0;
		
		if(string == null || string.length() == 0 || "null".equals(string)) {
			// empty strings evaluate to 0
			
		} else if(time != null) {
			try {
				time.parse3339(string);
				value = time.normalize(false);
			} catch(TimeFormatException e) {
				Log.e(context.getString(R.string.app_name), "caught an exception parsing timestamp: \"" + string + "\"", e);
				value = 0;
			}
		} else if(format != null) {
			Date date = new Date();
			
			try {
				date = format.parse(string);
				value = date.getTime();
			} catch(ParseException e) {
				Log.e(context.getString(R.string.app_name), "caught an exception parsing timestamp: \"" + string + "\"", e);
				value = 0;
			}
		}
		
		return value;
	}
	
	/**
	 * parses a JSON object blob into a CatchNotification object 
	 * 
	 * @param context - the context
	 * @param blob - the JSON object blob
	 * @param time - the optional time reference
	 * @param format - the optional date format reference
	 * @return a CatchNotification object, or null if the blob is empty
	 * or invalid
	 */
	private static CatchNotification fromJSON(Context context, JSONObject blob, Time time, SimpleDateFormat format) {
		String strUri = null;
		CatchNotification notification = null;
		
		if(context != null && blob != null) {
			notification = new CatchNotification();
			
			String strStartAt = null;
			String strStopAt = null;	

			try {
				// Every one of these keys, including analytics.properties, is required, and a
				// missing one discards the whole entry. A JSON null read by getString becomes the
				// text "null", which parse3339 treats as empty.
				notification.identifier = blob.getString("id");
				notification.message = blob.getString("message");
				strUri = blob.getString("uri");
				strStartAt = blob.getString("start_at");
				strStopAt = blob.getString("stop_at");	
				
				JSONObject analytics = blob.getJSONObject("analytics");
				notification.analyticsId = analytics.getString("id");
				JSONObject properties = analytics.getJSONObject("properties");
				notification.analyticsProperties = properties.toString();
			} catch (JSONException e) {
				Log.e(context.getString(R.string.app_name), JSON_ERROR_MESSAGE, e);
				notification = null;
			}
			
			if(notification != null) {
				notification.uri = (strUri == null ? null : Uri.parse(strUri));
				notification.startAt = parse3339(strStartAt, context, time, format);
				notification.stopAt = parse3339(strStopAt, context, time, format);
			}
		}
		
		return notification;
	}
}
