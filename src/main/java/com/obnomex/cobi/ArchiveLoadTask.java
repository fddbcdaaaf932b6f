package com.obnomex.cobi;

import com.obnomex.p4p.appconfig.IssueChanges;
import com.obnomex.util.grouping.Group;
import com.obnomex.util.grouping.GroupedList;

import java.util.ArrayList;

/**
 * Listener to load new data into the view if a period is selected
 */
final class ArchiveLoadTask extends ArchivePeriodNavAdapter<IssueChanges> {

	final ArchiveActivity activity;

	ArchiveLoadTask(ArchiveActivity activity, GroupedList<IssueChanges> changes) {
		super(changes);
		this.activity = activity;
	}

	@Override
	public void onSelectionChanged(Group group) {

		// Sets the header from the chosen period: all, year only (empty month slot), or month with
		// its year.
		switch (group.getKind()) {
		case ALL: {
			this.activity.periodText.setText(activity.allPeriodsText);
			break;
		}
		case YEAR: {

			this.activity.periodText
					.setText(String
							.format(activity.periodFormat, group.getKey(), ""));
			break;
		}
		case MONTH: {

			this.activity.periodText
					.setText(String
							.format(activity.periodFormat, group
									.formatKey(null), group.getKey()));
			break;
		}
		}

		// Leading items always come first, then the current group's items, so the fixed entries
		// stay at the top whatever period is chosen.
		final ArrayList<IssueChanges> items = new ArrayList<IssueChanges>(
				activity.leadingItems);
		
		items.addAll(activity.groupedItems
				.getItems());
		
		// A fresh adapter per selection also drops the cached first row view of the old adapter.
		activity.adapter = new ArchiveAdapter(this.activity,
				items);

		activity.listView.setAdapter(activity.adapter);
	}
}
