// Stand-in for the SmartAdServer SDK's SASBannerView: a banner view that loads nothing (see SASAdView).
package com.smartadserver.android.library;

import android.content.Context;
import android.util.AttributeSet;

import com.smartadserver.android.library.ui.SASAdView;

public class SASBannerView extends SASAdView {
	public SASBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
