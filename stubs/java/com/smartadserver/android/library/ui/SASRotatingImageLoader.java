// Stand-in for the SmartAdServer SDK's SASRotatingImageLoader: a plain view shown while an ad loads.
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.view.View;

public class SASRotatingImageLoader extends View {
	public SASRotatingImageLoader(Context context) {
		super(context);
	}
}
