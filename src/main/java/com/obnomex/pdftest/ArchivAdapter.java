/*
 * Feeds a grid with one row per archive issue, inflating archiv_item rows and handing each to an
 * ArchivViewHolder that fills it from the issue at that position. Position 0 always gets one
 * dedicated row view that the adapter keeps for its lifetime. Every other position reuses the view
 * the grid offers, unless that view is the dedicated row.
 */
package com.obnomex.pdftest;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obnomex.R;
import com.obnomex.p4p.appconfig.IssueChanges;

import java.util.List;

final class ArchivAdapter extends BaseAdapter {
	final PdfTestArchivFragment fragment;

	private List<IssueChanges> items;

	/**
	 * The list itself is kept, not a copy, so getCount reads its current size on each call.
	 */
	public ArchivAdapter(PdfTestArchivFragment fragment, List items) {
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
	 * Dedicated row for position 0, inflated on its first request and reused after that.
	 */
	private View firstView;

	@Override
	public final View getView(int position, View view, ViewGroup container) {
		View row;

		if (position == 0) {
			if (firstView == null) {
				firstView = LayoutInflater.from(fragment.getActivity())
						.inflate(R.layout.archiv_item, container, false);
				ArchivViewHolder holder = new ArchivViewHolder(fragment, firstView);
				firstView.setTag(holder);
			}
			ArchivViewHolder holder = (ArchivViewHolder)firstView.getTag();
			holder.bind(this.items.get(position));

			row = firstView;
		} else {
			// A recycled view that is the dedicated row is never taken here, since position 0 must
			// keep it, so a fresh row is inflated instead.
			if (view == null || view == firstView) {
				view = LayoutInflater.from(fragment.getActivity())
						.inflate(R.layout.archiv_item, container, false);
				view.setTag(new ArchivViewHolder(fragment, view));

			}
			ArchivViewHolder holder = (ArchivViewHolder)view.getTag();
			holder.bind(this.items.get(position));

			row = view;
		}
		return row;
	}
}
