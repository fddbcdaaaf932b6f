/*
 * Static helpers that pass activity start and stop, events and page views to the bundled analytics
 * library. Each call also writes an info line to the log under the tag "GA".
 */
package com.obnomex.cobi;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.analytics.tracking.android.au;

import java.text.SimpleDateFormat;

public final class AnalyticsTracker {
	
	public static void onActivityStart(Activity a) {
		com.google.analytics.tracking.android.p tracker = com.google.analytics.tracking.android.p.a(a.getApplicationContext());
		tracker.a(a);
		Log.i("GA", new StringBuilder("onActivityStart").toString());
	}
	
	public static void onActivityStop(Activity a) {
		com.google.analytics.tracking.android.p tracker = com.google.analytics.tracking.android.p.a(a.getApplicationContext());
		tracker.a();
		Log.i("GA", new StringBuilder("onActivityStop").toString());
	}

	public static void trackEvent(Context c, String category, String action, String label, long value) {
		com.google.analytics.tracking.android.p tracker = com.google.analytics.tracking.android.p.a(c);
		tracker.a(au.a(category, action, label, Long.valueOf(0L)).a());
		// The log line joins category, action and label with slashes and ends in "/0".
		Log.i("GA", new StringBuilder("trackEvent: ").append(category).append("/").append(action).append("/").append(label).append("/0").toString());
	}
	
	public static void trackPage(Context c, String page) {
		com.google.analytics.tracking.android.p tracker = com.google.analytics.tracking.android.p.a(c);
		// The page name is lower-cased before it is sent, while the log line below keeps the
		// original case.
		tracker.a(au.b().a("&cd", page.toLowerCase()).a());
		Log.i("GA", new StringBuilder("trackPage: ").append(page).toString());
	}
	
	/**
	 * Shared formatter for year-month-day strings separated by dashes.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
}
