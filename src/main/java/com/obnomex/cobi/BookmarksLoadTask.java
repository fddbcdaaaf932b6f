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
		case ALL: {
			this.activity.periodText.setText(this.activity.bookmarksTitle);
			break;
		}
		case YEAR: {

			// Year and month headers append to the bookmarks title with spaces, unlike the
			// archive's format string.
			this.activity.periodText.setText(this.activity.bookmarksTitle + " "
					+ group.getKey());
			break;
		}
		case MONTH: {

			this.activity.periodText.setText(this.activity.bookmarksTitle + " "
					+ group.formatKey(null) + " "
					+ group.getKey());
			break;
		}
		}

		// Unlike the archive list, no leading items are added; only the current group's pages are
		// shown.
		this.activity.adapter = new BookmarksAdapter(this.activity,
				this.activity.groupedPages.getItems());

		this.activity.listView.setAdapter(this.activity.adapter);
	}
}
