/*
 * Implements the tracking SDK's finished-tracking callback for an activity and keeps that activity
 * as its owner.
 */
package com.obnomex.cobi;

import com.adjust.sdk.OnFinishedListener;
import com.adjust.sdk.ResponseData;

final class TrackingFinishedListener implements OnFinishedListener {
	final CBActivity activity;

	TrackingFinishedListener(CBActivity owner) {
		activity = owner;
	}

	public final void onFinishedTracking(ResponseData responseData) {
	}
}
