package com.obnomex.pdf;

import android.util.Log;

import com.smartadserver.android.library.ui.SASAdView;

/**
 * Told how the ad request of an ad page ended.
 */
final class BannerResponseHandler implements SASAdView.AdResponseHandler {
	final SASPageFragment fragment;

	BannerResponseHandler(final SASPageFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void adLoadingFailed(final Exception e) {
		// Only logs. getMessage may be null and then prints as "null".
		Log.w(SASPageFragment.TAG, "no ad for page " + fragment.pageId + ": " + e.getMessage());
	}
}
