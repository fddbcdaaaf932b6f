/*
 * Adapter for the archive grid over a fixed list of issues. Each row is bound through an
 * ArchiveItemHolder stored as the view's tag. The view for position 0 is cached in firstItemView
 * and reused only for that position.
 */
package com.obnomex.cobi;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obnomex.cobispiele.R;
import com.obnomex.p4p.appconfig.IssueChanges;

import java.util.List;

final class ArchiveAdapter extends BaseAdapter {

	final ArchiveActivity activity;
	
	private List<IssueChanges> items;
	
	
	
	
	private View firstItemView;
	
	public ArchiveAdapter(ArchiveActivity activity, List<IssueChanges> items) {
		super();
		this.activity = activity;
		this.items = items;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		
		

		// construct view
		if (position == 0) {


			if (this.firstItemView == null) {

				firstItemView = LayoutInflater.from(activity)
						.inflate(R.layout.arch_magitem, parent, false);
				final ArchiveItemHolder holder = new ArchiveItemHolder(
						activity, firstItemView);
				firstItemView.setTag(holder);
			}
			((ArchiveItemHolder) this.firstItemView.getTag())
					.bindItem(items.get(position));
			row = this.firstItemView;
		} else {
			// A recycled row that is the cached first view is replaced by a fresh inflation,
			// because rebinding it would move position 0's holder to another issue.
			if (row == null || row == this.firstItemView) {
				row = LayoutInflater.from(activity).inflate(
						R.layout.arch_magitem, parent, false);
				row.setTag(new ArchiveItemHolder(activity, row));
			}
			((ArchiveItemHolder) row.getTag())
					.bindItem(items.get(position));
		}
		
		return row;
	}
	
	
}
