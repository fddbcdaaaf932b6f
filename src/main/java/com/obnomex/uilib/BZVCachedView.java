/*
 * Mutable record pairing a view with the adapter position it shows, together with the
 * BZVQueCoverFlow that owns it.
 */
package com.obnomex.uilib;

import android.view.View;

final class BZVCachedView {
	// Cached view
	View view;

	// Cached position
	int position;

	final BZVQueCoverFlow flow;

	// Construct
	BZVCachedView(BZVQueCoverFlow fLow, View view, int position) {
		this.flow = fLow;
		this.view = view;
		this.position = position;
	}
}
