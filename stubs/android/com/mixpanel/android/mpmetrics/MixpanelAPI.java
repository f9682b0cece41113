package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Mixpanel analytics library, whose service is not reachable: one instance per
 * project token keeps the tracked events (super properties merged in) in memory until flush, which
 * logs and drops them. Nothing is sent over the network.
 */
public class MixpanelAPI {

	private static final String TAG = "MixpanelAPI";
	private static final Map<String, MixpanelAPI> instances = new HashMap<String, MixpanelAPI>();

	private final String token;
	private final JSONObject superProperties = new JSONObject();
	private final List<JSONObject> events = new ArrayList<JSONObject>();

	private MixpanelAPI(String token) {
		this.token = token;
	}

	public static synchronized MixpanelAPI getInstance(Context context, String token) {
		MixpanelAPI api = instances.get(token);
		if (api == null) {
			api = new MixpanelAPI(token);
			instances.put(token, api);
		}
		return api;
	}

	public synchronized void registerSuperProperties(JSONObject props) {
		// Kept only in memory; the library stores super properties in SharedPreferences so they
		// last across launches.
		copy(props, superProperties);
	}

	public synchronized void track(String eventName, JSONObject props) {
		// The library also adds automatic properties, such as time and distinct_id; this stub adds
		// none.
		JSONObject properties = new JSONObject();
		copy(superProperties, properties);
		copy(props, properties);
		JSONObject event = new JSONObject();
		try {
			event.put("event", eventName);
			event.put("properties", properties);
		} catch (JSONException e) {
			Log.w(TAG, "event not kept", e);
			return;
		}
		events.add(event);
		Log.i(TAG, "tracked " + event);
	}

	public synchronized void flush() {
		Log.i(TAG, "flushing " + events.size() + " event(s) for token " + token + ": " + events);
		events.clear();
	}

	private static void copy(JSONObject from, JSONObject to) {
		if (from == null) {
			return;
		}
		Iterator<String> keys = from.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			try {
				to.put(key, from.get(key));
			} catch (JSONException e) {
				Log.w(TAG, "property " + key + " not kept", e);
			}
		}
	}
}
