/*
 * Period-selection listener for the archive. On each selection it sets the grid header from the
 * kind of the selected group. It then replaces the grid adapter with a new ArchiveAdapter.
 */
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

		switch (group.getKind()) {
		case ROOT: {
			this.activity.gridHeaderText.setText(activity.allHeaderText);
			break;
		}
		case PRIMARY: {

			// The template gets the key and an empty second argument; a secondary group below
			// passes formatKey(null) first and its key second.
			this.activity.gridHeaderText
					.setText(String
							.format(activity.filteredHeaderText, group.getKey(), ""));
			break;
		}
		case SECONDARY: {

			this.activity.gridHeaderText
					.setText(String
							.format(activity.filteredHeaderText, group
									.formatKey(null), group.getKey()));
			break;
		}
		}

		// archivedIssues come first, followed by the grid adapter's current items.
		final ArrayList<IssueChanges> items = new ArrayList<IssueChanges>(
				activity.archivedIssues);
		
		items.addAll(activity.gridAdapter
				.getItems());
		
		activity.selectionHelper = new ArchiveAdapter(this.activity,
				items);

		activity.issueGrid.setAdapter(activity.selectionHelper);
	}
}
