/*
 * Pairs one cached page view with the item position it was built for and the flow it belongs to.
 * CopyOfViewRecycler rewrites view and position when it reuses an entry.
 */
package com.obnomex.uilib;

import android.view.View;

final class CopyOfCachedView {

	// Members
	final CopyOfQueCoverFlow flow;
	View view = null;
	int position = -1;

	// Constructors
	CopyOfCachedView(final CopyOfQueCoverFlow flow, final View view,
			final int position) {

		super();
		this.flow = flow;
		this.view = view;
		this.position = position;

	}

}
