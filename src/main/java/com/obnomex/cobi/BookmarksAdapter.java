/*
 * Supplies bookmark rows to a list view from a list of cached pages. Each row's views are held in
 * a BookmarkItemHolder2 stored as the view's tag. Row 0 always uses one dedicated view, which is
 * inflated on first use and rebound on each call.
 */
package com.obnomex.cobi;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obnomex.cobispiele.R;
import com.obnomex.p4p.bookmarks.CachedPage;

import java.util.List;

final class BookmarksAdapter extends BaseAdapter {
	final BookmarksActivity activity;
	private List<CachedPage> items;
	private View firstView;

	public BookmarksAdapter(BookmarksActivity owner, List list) {
		activity = owner;
		items = list;
	}

	public final int getCount() {
		return items.size();
	}

	public final Object getItem(int position) {
		return null;
	}

	public final long getItemId(int id) {
		return id;
	}

	public final View getView(int position, View v, ViewGroup parent) {
		// the first row keeps its own view, which is never recycled for other rows
		if (position == 0) {

			if (firstView == null) {

				firstView = LayoutInflater.from(activity)
						.inflate(R.layout.bmarks_item, parent, false);

				final BookmarkItemHolder2 b = new BookmarkItemHolder2(activity,
						firstView);
				firstView.setTag(b);
			}

			((BookmarkItemHolder2) firstView.getTag()).bind(items.get(position));
			v = firstView;

		} else {
			// A view handed back for recycling may be the dedicated first-row view. It is replaced
			// by a fresh one, so the first row's view never shows another page.
			if (v == null || v == firstView) {
				v = LayoutInflater.from(activity).inflate(R.layout.bmarks_item,
						parent, false);

				BookmarkItemHolder2 h = new BookmarkItemHolder2(activity, v);
				v.setTag(h);
			}

			final BookmarkItemHolder2 b = (BookmarkItemHolder2) v.getTag();
			b.bind(items.get(position));
		}

		return v;
	}
}
