// Stand-in for Google Analytics v3 EasyTracker, under the obfuscated name cobi.AnalyticsTracker calls:
// p.a(Context) = getInstance, a(Activity) = activityStart, a() = activityStop, a(Map) = send.
// It sends nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

public final class p {

	private static p instance;

	private p() {
	}

	public static synchronized p a(Context context) {
		if (instance == null) {
			instance = new p();
		}
		return instance;
	}

	public void a(Activity activity) {
	}

	public void a() {
	}

	public void a(Map<String, String> hit) {
	}
}
