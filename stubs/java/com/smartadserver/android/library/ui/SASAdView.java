// Stand-in for the SmartAdServer SDK's SASAdView (com.smartadserver.android.library.ui): an ad view
// that loads nothing; every ad request ends as failed. Only the members the reader calls.
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SASAdView extends FrameLayout {

	/** Told how an ad request ended. */
	public interface AdResponseHandler {
		void adLoadingFailed(Exception e);
	}

	public SASAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The view shown while an ad loads. */
	public void setLoaderView(View loader) {
		removeAllViews();
		if (loader != null)
			addView(loader);
	}

	/** No ad is served: the handler is told the request failed. */
	public void loadAd(int siteId, String pageId, int formatId, boolean master, String target, AdResponseHandler handler) {
		if (handler != null)
			handler.adLoadingFailed(new Exception("no ad server"));
	}

	public void onDestroy() {
		removeAllViews();
	}
}
