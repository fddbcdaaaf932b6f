/*
 * Runnable that runs the list view's fillAndLayout when executed, so layout work can be posted.
 */
package com.obnomex.uilib;

final class ListLayoutTask implements Runnable {

	// instances:
	final HorizontalListView listView;

	// construction:
	ListLayoutTask(final HorizontalListView listView) {
		super();
		this.listView = listView;
	}

	// implementation:
	@Override
	public final void run() {

		this.listView.fillAndLayout();

	}

}
