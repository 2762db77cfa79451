package com.lorrebex.metrics;

import android.content.Context;

import com.cynotra.util.InstallationUuid;
import com.mixpanel.android.mpmetrics.MPMetrics;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONObject;

/**
 * The app's metrics: events go to MPMetrics with the properties sent through sendJson added to
 * each. Queued events wait for flush; sampled events are sent for one installation in ten.
 */
public final class MPWrapper {

	private static final String TOKEN = "aknotepad";
	private static final int SAMPLE_BUCKETS = 10;
	private static MPWrapper instance;

	private final Context context;
	private final MPMetrics metrics;
	private final Map<String, String> superProperties = new HashMap<String, String>();
	private final List<Map.Entry<String, JSONObject>> queue = new ArrayList<Map.Entry<String, JSONObject>>();

	private MPWrapper(Context context) {
		this.context = context.getApplicationContext();
		this.metrics = MPMetrics.getInstance(this.context, TOKEN);
	}

	public static synchronized MPWrapper getInstance(Context context) {
		if (instance == null) {
			instance = new MPWrapper(context);
		}
		return instance;
	}

	/** Returns the wrapper and runs the task off the main thread. */
	public static MPWrapper getInstance(Context context, Runnable task) {
		MPWrapper wrapper = getInstance(context);
		new Thread(task, "MPWrapper").start();
		return wrapper;
	}

	/** Splits a referrer query string, such as "utm_source=a&utm_medium=b", into its pairs. */
	public static List<NameValuePair> parseUtmParams(String referrer) {
		return URLEncodedUtils.parse(referrer, StandardCharsets.UTF_8);
	}

	/** Adds the properties to every event sent after this. */
	public synchronized void sendJson(JSONObject properties) {
		superProperties.putAll(toMap(properties));
	}

	public synchronized void trackEvent(String name, JSONObject properties) {
		Map<String, String> all = new HashMap<String, String>(superProperties);
		all.putAll(toMap(properties));
		metrics.event(name, all);
	}

	public void trackSampledEvent(String name) {
		String uuid = InstallationUuid.getInstallationUuid(context);
		if (Math.abs(uuid.hashCode() % SAMPLE_BUCKETS) == 0) {
			trackEvent(name, null);
		}
	}

	public synchronized void queueEvent(String name, JSONObject properties) {
		queue.add(new java.util.AbstractMap.SimpleEntry<String, JSONObject>(name, properties));
	}

	public synchronized void flush() {
		for (Map.Entry<String, JSONObject> event : queue) {
			trackEvent(event.getKey(), event.getValue());
		}
		queue.clear();
	}

	private static Map<String, String> toMap(JSONObject json) {
		Map<String, String> map = new HashMap<String, String>();
		if (json != null) {
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next();
				map.put(key, String.valueOf(json.opt(key)));
			}
		}
		return map;
	}
}
