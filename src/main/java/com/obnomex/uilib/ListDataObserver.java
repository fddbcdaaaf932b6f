/*
 * Reacts to adapter data changes on a HorizontalListView. A content change only sets resetPending
 * under the list's lock and leaves the reset to later layout work, while invalidation resets at
 * once. Both cases then redraw and request a new layout.
 */
package com.obnomex.uilib;

import android.database.DataSetObserver;

final class ListDataObserver extends DataSetObserver {

	// instances:
	final HorizontalListView listView;

	// construction:
	ListDataObserver(final HorizontalListView listView) {
		super();
		this.listView = listView;
	}

	// implementation:
	@Override
	public final void onChanged() {

		synchronized (this.listView) {
			this.listView.resetPending = true;
		}
		this.listView.invalidate();
		this.listView.requestLayout();

	}

	@Override
	public final void onInvalidated() {

		this.listView.resetAndLayout();
		this.listView.invalidate();
		this.listView.requestLayout();

	}

}
