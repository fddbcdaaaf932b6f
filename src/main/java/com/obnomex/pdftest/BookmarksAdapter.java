/*
 * Feeds a grid with one row per cached bookmark page, inflating bookmark_item rows and binding
 * each through a BookmarkViewHolder. Position 0 always returns one dedicated row kept for the
 * adapter's lifetime. Other positions reuse the view the grid supplies, unless that view is the
 * dedicated row.
 */
package com.obnomex.pdftest;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obnomex.R;
import com.obnomex.p4p.bookmarks.CachedPage;

import java.util.List;

final class BookmarksAdapter extends BaseAdapter {
	final PdfTestBookmarksFragment fragment;

	private List<CachedPage> items;

	/**
	 * Stores the given list directly, so getCount reflects later changes to it.
	 */
	public BookmarksAdapter(PdfTestBookmarksFragment fragment, List items) {
		this.fragment = fragment;
		this.items = items;
	}

	@Override
	public final int getCount() {
		return items.size();
	}

	@Override
	public final Object getItem(int position) {
		return null;
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	/**
	 * Row reserved for position 0, inflated the first time it is needed and kept afterwards.
	 */
	private View firstView;

	@Override
	public final View getView(int position, View view, ViewGroup container) {
		View row;

		if (position == 0) {
			if (firstView == null) {
				firstView = LayoutInflater.from(fragment.getActivity())
						.inflate(R.layout.bookmark_item, container, false);
				BookmarkViewHolder holder = new BookmarkViewHolder(fragment, firstView);
				firstView.setTag(holder);
			}
			BookmarkViewHolder holder = (BookmarkViewHolder) firstView.getTag();
			holder.bind(this.items.get(position));

			row = firstView;
		} else {
			// The dedicated row is never recycled for another position, because position 0 would
			// then show that position's page; a new row is inflated instead.
			if (view == null || view == firstView) {
				view = LayoutInflater.from(fragment.getActivity())
						.inflate(R.layout.bookmark_item, container, false);
				view.setTag(new BookmarkViewHolder(fragment, view));
			}
			BookmarkViewHolder holder = (BookmarkViewHolder) view.getTag();
			holder.bind(this.items.get(position));

			row = view;
		}
		return row;
	}
}
