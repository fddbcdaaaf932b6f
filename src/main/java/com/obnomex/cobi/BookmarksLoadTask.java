/*
 * Period-selection listener for bookmarks. It builds the header from headerTitle plus the group's
 * key, or its formatted and raw keys, then installs a new BookmarksAdapter over the grid adapter's
 * items.
 */
package com.obnomex.cobi;

import com.obnomex.p4p.bookmarks.CachedPage;
import com.obnomex.util.grouping.Group;
import com.obnomex.util.grouping.GroupedList;

/**
 * Listener to load new data into the view if a period is selected
 */
final class BookmarksLoadTask extends ArchivePeriodNavAdapter<CachedPage> {

	final BookmarksActivity activity;

	BookmarksLoadTask(BookmarksActivity activity,
			GroupedList<CachedPage> pages) {
		super(pages);

		this.activity = activity;
	}

	@Override
	public void onSelectionChanged(Group group) {

		switch (group.getKind()) {
		case ROOT: {
			this.activity.headerText.setText(this.activity.headerTitle);
			break;
		}
		case PRIMARY: {

			this.activity.headerText.setText(this.activity.headerTitle + " "
					+ group.getKey());
			break;
		}
		case SECONDARY: {

			this.activity.headerText.setText(this.activity.headerTitle + " "
					+ group.formatKey(null) + " "
					+ group.getKey());
			break;
		}
		}

		// The new adapter is stored in deleteHelper as well as set on the grid, so code that reads
		// deleteHelper sees the adapter for the current period.
		this.activity.deleteHelper = new BookmarksAdapter(this.activity,
				this.activity.gridAdapter.getItems());

		this.activity.bookmarkGrid.setAdapter(this.activity.deleteHelper);
	}
}
