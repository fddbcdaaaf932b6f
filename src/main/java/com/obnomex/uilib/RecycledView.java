package com.obnomex.uilib;

import android.view.View;

/**
 * Entry for recycler (simple class to hold data)
 */
final class RecycledView {
	/**
	 * Owner flow. The recycler replaces view and position in place when it reuses this entry.
	 */
	final MOLQueCoverFlow flow;
	// Cached view
	View view;
	// Cached position
	int position;

	// Construct
	RecycledView(MOLQueCoverFlow fLow, View view, int position) {
		this.flow = fLow;
		this.view = view;
		this.position = position;
	}
}
