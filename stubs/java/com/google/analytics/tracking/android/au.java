// Stand-in for Google Analytics v3 MapBuilder, under the obfuscated names cobi.AnalyticsTracker calls:
// au.a(category, action, label, value) = createEvent, au.b() = createAppView, a(key, value) = set,
// a() = build.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public final class au {

	private final Map<String, String> fields = new HashMap<String, String>();

	public static au a(String category, String action, String label, Long value) {
		return new au().a("&t", "event").a("&ec", category).a("&ea", action).a("&el", label)
				.a("&ev", value == null ? null : value.toString());
	}

	public static au b() {
		return new au().a("&t", "appview");
	}

	public au a(String key, String value) {
		fields.put(key, value);
		return this;
	}

	public Map<String, String> a() {
		return new HashMap<String, String>(fields);
	}
}
