// Stand-in for the Google Analytics v3 SDK: builds the map of an event's fields.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
	private final Map<String, String> mMap = new HashMap<String, String>();

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		MapBuilder builder = new MapBuilder();
		// Plain keys here; the Analytics SDK uses &ec-style keys and sets a hit type.
		builder.set("category", category);
		builder.set("action", action);
		builder.set("label", label);
		builder.set("value", value == null ? null : value.toString());
		return builder;
	}

	private void set(String key, String value) {
		if (value != null) {
			mMap.put(key, value);
		}
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(mMap);
	}
}
