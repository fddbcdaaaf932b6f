package com.obnomex.uilib;

import android.graphics.Color;
import android.view.View;

import java.util.LinkedList;

/**
 * Relatively simple class that holds views and returns them.
 */
final class CachedViewPool {
	// List of entries
	protected LinkedList<CachedView> views;
	/**
	 * Maximum number of cached views. At capacity, the farthest entry is reused.
	 */
	protected int capacity;

	final BZVQueCoverFlow flow;

	// Create recycler with capacity
	CachedViewPool(BZVQueCoverFlow qflow, int c) {
		this.flow = qflow;
		this.views = new LinkedList<CachedView>();
		this.capacity = c;
	}

	// Obtain view
	public final synchronized View obtainView(int approxPosition, int currentPos) {
		View view = null;

		// Try to linear if view already exists
		for (CachedView recycledView : this.views) {
			// On a hit the adapter is not called at all.
			if (recycledView.position == currentPos) {
				return recycledView.view;
			}
		}

		// View doesn't exist, check for capacity
		if (this.views.size() < capacity) {

			// Create and measure
			view = flow.adapter.getView(currentPos, flow.layoutMode, null, flow.container);
			
			// Measured and laid out to the container bounds so the drawing cache has a real size.
			view.measure(flow.widthSpec, flow.heightSpec);
			// Layout
			view.layout(flow.container.getLeft(), flow.container.getTop(),
					flow.container.getRight(), flow.container.getBottom());
			view.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
			view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

			view.buildDrawingCache();

			CachedView recycledView = new CachedView(flow, view, currentPos);

			this.views.add(recycledView);
		} else {
			// Get farthest view from current position
			CachedView old = null;
			// Evicts the entry farthest from approxPosition, and ties keep the earlier one. With
			// positions 3, 4, 10 and approxPosition 5, the entry at 10 goes.
			for (CachedView recycledView : this.views) {
				if (old == null) {
					old = recycledView;
				} else {
					final int newDiff = Math.abs(recycledView.position - approxPosition);
					final int oldDiff = Math.abs(old.position - approxPosition);
					old = newDiff > oldDiff ? recycledView : old;
				}
			}
			// So replace it
			if (old != null) {
				// Destroy drawing cache
				old.view.destroyDrawingCache();
				// Create and measure
				view = flow.adapter.getView(currentPos, flow.layoutMode, old.view, flow.container);

				old.view = view;
				old.view.measure(flow.widthSpec, flow.heightSpec);
				// Layout
				old.view.layout(flow.container.getLeft(), flow.container.getTop(), flow.container.getRight(), flow.container.getBottom());
				old.view.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
				old.view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

				old.view.buildDrawingCache();

				old.position = currentPos;
			}
		}
		// Null only when capacity is zero or less.
		return view;
	}

	// Refresh the cached view at a position
	public final synchronized void refreshView(int position, boolean smooth) {
		// Shares the lock with obtainView, so a refresh cannot interleave with an eviction. Only
		// the first match is touched, and an uncached position causes no redraw.
		for (CachedView recycledView : this.views) {
			if (recycledView.position == position) {
				recycledView.view.destroyDrawingCache();

				// Rebind the view through the adapter
				if (smooth) {
					recycledView.view = flow.adapter.getView(position, flow.layoutMode, recycledView.view, flow.container);
				}

				// postInvalidate may be called from any thread.
				this.flow.postInvalidate();
				break;
			}
		}
	}

}
