package com.obnomex.uilib;

import android.graphics.Color;
import android.view.View;

import java.util.LinkedList;

/**
 * Relatively simple class that holds views and returns them.
 */
final class ViewRecycler {
	// List of entries
	protected LinkedList<RecycledView> entries;
	/**
	 * Maximum number of entries. At capacity, entries are reused instead of added.
	 */
	protected int capacity;
	final MOLQueCoverFlow flow;

	// Create recycler with capacity
	ViewRecycler(MOLQueCoverFlow fLow, int c) {
		this.flow = fLow;
		this.entries = new LinkedList<RecycledView>();
		this.capacity = c;
	}

	// Obtain view
	public final synchronized View obtainView(int pos, int po) {
		int currpos = pos;
		int at = po;

		View view = null;
		// Try to obtain view from list if already exists
		for (RecycledView recycledView : this.entries) {
			// On a hit the cached view is returned without rebuilding it.
			if (recycledView.position == at) {
				return recycledView.view;
			}
		}

		// View doesn't exist, check for capacity
		if (this.entries.size() < capacity) {
			// Create and measure
			view = flow.adapter.getView();
			// Measured with the flow's specs and laid out to the container bounds, so the drawing
			// cache gets a real size.
			view.measure(flow.widthSpec, flow.heightSpec);
			// Layout
			view.layout(flow.container.getLeft(), flow.container.getTop(),
					flow.container.getRight(), flow.container.getBottom());
			view.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
			view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

			view.buildDrawingCache();

			RecycledView recycledView = new RecycledView(flow, view, at);

			this.entries.add(recycledView);
		} else {
			// Get farthest view from current position
			RecycledView old = null;
			// Evicts the entry farthest from currpos, and ties keep the earlier one. With
			// positions 2, 5, 9 and currpos 4, the entry at 9 is replaced.
			for (RecycledView recycledView : this.entries) {
				if (old == null) {
					old = recycledView;
				} else {
					final int newDiff = Math.abs(recycledView.position
							- currpos);
					final int oldDiff = Math.abs(old.position - currpos);
					old = newDiff > oldDiff ? recycledView : old;
				}
			}
			// So replace it
			if (old != null) {
				// Destroy drawing cache
				old.view.destroyDrawingCache();
				// Create and measure
				view = flow.adapter.getView();

				// The entry is reused in place, so the list never grows past capacity.
				old.view = view;
				old.view.measure(flow.widthSpec, flow.heightSpec);
				// Layout
				old.view.layout(flow.container.getLeft(),
						flow.container.getTop(), flow.container.getRight(),
						flow.container.getBottom());
				old.view.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
				old.view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

				old.view.buildDrawingCache();

				old.position = at;
			}
		}
		// Null only when capacity is zero or less, since nothing can be created or replaced.
		return view;
	}
}
