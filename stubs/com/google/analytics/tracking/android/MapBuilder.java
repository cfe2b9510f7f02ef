// Stand-in for Google Analytics v3's MapBuilder: builds the hit as a plain map of fields.
package com.google.analytics.tracking.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder {
	/**
	 * Keys are plain names such as "eventCategory", not the library's parameter keys.
	 */
	private final Map<String, String> fields = new LinkedHashMap<String, String>();

	private MapBuilder(String hitType) {
		set("hitType", hitType);
	}

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return new MapBuilder("event").set("eventCategory", category).set("eventAction", action)
				.set("eventLabel", label).set("eventValue", value == null ? null : value.toString());
	}

	public static MapBuilder createException(String description, Boolean fatal) {
		return new MapBuilder("exception").set("exDescription", description)
				.set("exFatal", fatal == null ? null : fatal.toString());
	}

	public Map<String, String> build() {
		return new LinkedHashMap<String, String>(fields);
	}

	private MapBuilder set(String name, String value) {
		if (value != null)
			fields.put(name, value);
		return this;
	}
}
