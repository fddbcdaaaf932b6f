/*
 * Mutable pool entry for CachedViewPool. When the pool evicts it, view and position are
 * overwritten for the new item.
 */
package com.obnomex.uilib;

import android.view.View;

final class CachedView {
	// Cached view
	View view;

	// Cached position
	int position;

	final BZVQueCoverFlow flow;

	// Construct
	CachedView(BZVQueCoverFlow qflow, View view, int position) {
		this.flow = qflow;
		this.view = view;
		this.position = position;
	}
}
