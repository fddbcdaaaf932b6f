// Stand-in for the Adjust attribution SDK (com.adjust.sdk.Adjust, 3.x API): the calls cobi makes,
// recording nothing remote.
package com.adjust.sdk;

import android.app.Activity;

public final class Adjust {

	private static boolean enabled;

	private Adjust() {
	}

	public static void setEnabled(boolean enabled) {
		Adjust.enabled = enabled;
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause() {
	}

	public static void trackEvent(String eventToken) {
	}

	public static void trackRevenue(double amountInCents, String eventToken) {
	}
}
