// Stand-in for the Mixpanel metrics client, an outside analytics service that is not to be had
// here. It keeps the events it gets and sends nothing.
package com.mixpanel.android.mpmetrics;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MPMetrics {

	private static MPMetrics instance;

	/** The events kept, each as its name and properties. */
	public final List<Map.Entry<String, Map<String, String>>> events =
	 new ArrayList<Map.Entry<String, Map<String, String>>>();

	public static synchronized MPMetrics getInstance(Context context, String token) {
		if (instance == null) {
			instance = new MPMetrics();
		}
		return instance;
	}

	public synchronized void event(String name, Map<String, String> properties) {
		events.add(new java.util.AbstractMap.SimpleEntry<String, Map<String, String>>(name,
		 properties == null ? new HashMap<String, String>() : new HashMap<String, String>(properties)));
	}
}
