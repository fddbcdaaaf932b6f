/*
 * Keeps up to capacity page views for a cover flow, each tied to an item position, and returns the
 * one for a requested item. obtainView is synchronized on the recycler. A hit returns the cached
 * view, free room adds a new entry built from the adapter, and a full cache gives the entry
 * farthest from the current item a new view.
 */
package com.obnomex.uilib;

import android.view.View;

import java.util.LinkedList;

final class ViewRecycler2 {

	// instances:
	protected LinkedList<BZVCachedView> entries;
	protected int capacity;
	final BZVQueCoverFlow flow;

	// construction:
	ViewRecycler2(final BZVQueCoverFlow flow, final int capacity) {

		this.flow = flow;
		this.entries = new LinkedList<BZVCachedView>();
		this.capacity = capacity;

	}

	// implementation:
	public final synchronized View obtainView(final int currentItem,
			final int obtainItem) {

		View result = null;

		for (final BZVCachedView entry : this.entries) {
			if (entry.position == obtainItem) {
				result = entry.view;
				return result;
			}
		}
		// A capacity of zero or less never adds entries.
		if (this.entries.size() < this.capacity) {
			result = this.flow.adapter.getView();
			result.measure(this.flow.widthSpec, this.flow.heightSpec);
			result.layout(this.flow.container.getLeft(),
					this.flow.container.getTop(),
					this.flow.container.getRight(),
					this.flow.container.getBottom());
			result.setDrawingCacheBackgroundColor(0);
			result.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
			// Measuring with the flow's specs and laying out to the container's bounds before
			// building the cache gives the bitmap the container's size.
			result.buildDrawingCache();
			final BZVCachedView entry = new BZVCachedView(this.flow, result,
					obtainItem);
			this.entries.add(entry);

		} else {
			// reuse the entry farthest away from the current item
			BZVCachedView entry = null;
			for (final BZVCachedView testentry : this.entries) {
				if (entry == null) {
					entry = testentry;
				} else {
					// Ties keep the earlier entry in list order. Example: with current item 3 and
					// entries at 1 and 5, both at distance 2, the entry at 1 is replaced.
					if (Math.abs(testentry.position - currentItem) > Math
							.abs(entry.position - currentItem)) {
						entry = testentry;
					}
				}
			}
			// This is reached only with an empty list, which happens when capacity is zero or
			// less, and callers then get null.
			if (entry == null) {
				return null;
			}
			// The old view's cache bitmap is released before the entry is pointed at the new view.
			entry.view.destroyDrawingCache();
			result = this.flow.adapter.getView();
			entry.view = result;
			result.measure(this.flow.widthSpec, this.flow.heightSpec);
			result.layout(this.flow.container.getLeft(),
					this.flow.container.getTop(),
					this.flow.container.getRight(), this.flow.container.getBottom());
			result.setDrawingCacheBackgroundColor(0);
			result.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
			result.buildDrawingCache();
			// The position changes last, so later lookups for obtainItem find this entry with its
			// new view.
			entry.position = obtainItem;

		}

		return result;

	}

}
