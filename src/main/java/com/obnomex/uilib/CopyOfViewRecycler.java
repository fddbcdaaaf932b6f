/*
 * Hands out page views for a cover flow, keyed by item position, and holds at most capacity
 * entries. A matching cached entry is returned as it is. Below capacity, a fresh view comes from
 * the flow's page source and is cached. When the cache is full, the entry farthest from the
 * current item gets a new view and the requested position.
 */
package com.obnomex.uilib;

import android.view.View;

import java.util.LinkedList;

final class CopyOfViewRecycler {

	// Members
	CopyOfQueCoverFlow flow;
	protected LinkedList<CopyOfCachedView> entries;
	protected int capacity = 0;

	// Methods
	public final View obtainView(final int currentItem, final int obtainItem) {

		View result = null;

		// A hit returns the cached view without rebuilding or re-measuring it.
		for (final CopyOfCachedView entry : this.entries) {
			if (entry.position == obtainItem) {
				result = entry.view;
				return result;
			}
		}
		if (this.entries.size() < this.capacity) {
			result = this.flow.pageSource.createView();
			// The new view is measured with the flow's item specs and laid out to the container's
			// bounds before its drawing cache is built, so the cached bitmap has the container's
			// size.
			result.measure(this.flow.itemWidthSpec, this.flow.itemHeightSpec);
			result.layout(this.flow.container.getLeft(),
					this.flow.container.getTop(),
					this.flow.container.getRight(),
					this.flow.container.getBottom());
			result.setDrawingCacheBackgroundColor(0);
			result.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
			result.buildDrawingCache();
			final CopyOfCachedView entry = new CopyOfCachedView(this.flow,
					result, obtainItem);
			this.entries.add(entry);

		} else {
			// reuse the entry farthest away from the current item
			CopyOfCachedView entry = null;
			for (final CopyOfCachedView testentry : this.entries) {
				if (entry == null) {
					entry = testentry;
				} else {
					// Strict greater-than keeps the earlier entry on ties. Example: current item 5
					// and entries at 2, 4 and 9 give distances 3, 1 and 4, so the entry at 9 is
					// reused.
					if (Math.abs(testentry.position - currentItem) > Math
							.abs(entry.position - currentItem)) {
						entry = testentry;
					}
				}
			}
			result = this.flow.pageSource.createView();
			entry.view = result;
			result.measure(this.flow.itemWidthSpec, this.flow.itemHeightSpec);
			result.layout(this.flow.container.getLeft(),
					this.flow.container.getTop(),
					this.flow.container.getRight(), this.flow.container.getBottom());
			result.setDrawingCacheBackgroundColor(0);
			result.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
			result.buildDrawingCache();
			// The position is updated only after the new view is ready, so later lookups for
			// obtainItem hit this entry.
			entry.position = obtainItem;

		}

		return result;

	}

}
