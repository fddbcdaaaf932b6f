/*
 * Shows archived issues in a grid grouped into periods, which are picked from a side list, and
 * lets the user download, refresh, open or select issues for deletion. onCreate and onDismiss
 * build the grid list the same way. Each asks the download store for the archive groups, moves
 * free issues into archivedIssues and wraps the rest in a GroupedList. ArchiveEditMode owns edit
 * mode and the delete progress dialog. When that dialog closes, onDismiss rebuilds the list and
 * hands it to the period adapter that is already attached. Grid taps go to onItemClick, which
 * reads each cell's ArchiveItemHolder tag.
 */
package com.obnomex.cobi;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.cobispiele.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.appconfig.Issue;
import com.obnomex.p4p.appconfig.IssueChanges;
import com.obnomex.util.grouping.GroupedList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ArchiveActivity extends CBActivity implements DialogInterface.OnDismissListener, AdapterView.OnItemClickListener {

	static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy");
	
	GroupedList<IssueChanges> issueAdapter;

	GridView issueGrid;
	
	ListView periodList;
	
	View editButton;
	
	View editCancelButton;
	
	View editConfirmButton;
	
	TextView gridHeaderText;
	
	String allHeaderText;

	String descTemplate = null;
	
	String filteredHeaderText;

	ProgressDialog deleteProgressDialog;
	
	ArchivePeriodNavAdapter<IssueChanges> gridAdapter;
	
	ArchiveAdapter selectionHelper;

	List<IssueChanges> allIssues;

	List<IssueChanges> archivedIssues;

	ArchiveEditMode deleteHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Without app state there is nothing to list, so the activity finishes at once through
		// isInappFullScreen and sets up no views.
		if (App.getInstance().getState() == null) {

			this.isInappFullScreen();

			return;

		}

		super.setContentView(R.layout.act_archive);

		disableButton(R.id.homebarArchiveBtn, false);

		gridHeaderText = (TextView) this.findViewById(R.id.archGridHeaderText);

		this.periodList = (ListView) this.findViewById(R.id.archPeriodList);

		this.allHeaderText = this.getString(R.string.archiveHeaderAll);

		this.filteredHeaderText = this.getString(R.string.archiveHeaderFiltered);

		this.descTemplate = this.getString(R.string.archDescTemplate);
		
		this.issueGrid = (GridView) this.findViewById(R.id.archGridView);

		this.issueGrid.setOnItemClickListener(this);

		this.editButton = this.findViewById(R.id.archEditBtn);

		this.editCancelButton = this.findViewById(R.id.archEditCancelBtn);

		this.editConfirmButton = this.findViewById(R.id.archEditConfirmBtn);

		View[] editButtons = {this.editConfirmButton, this.editCancelButton};

		View[] bottomViews = {editButton, this.gridHeaderText};

		// The dialog cannot be cancelled, so only a dismiss call closes it, and that dismissal
		// runs onDismiss to reload the archive.
		this.deleteProgressDialog = new ProgressDialog(this);

		this.deleteProgressDialog.setIndeterminate(true);

		this.deleteProgressDialog.setCancelable(false);

		this.deleteProgressDialog.setMessage(this.getText(R.string.archiveDeleteProgressMsg));

		this.deleteProgressDialog.setOnDismissListener(this);

		this.deleteHelper = new ArchiveEditMode(this, this.editButton, this.editCancelButton, this.editConfirmButton, editButtons, bottomViews, this.getText(R.string.archiveDeleteConfirmMsg), this.deleteProgressDialog);
		
		allIssues = App.getInstance().getDownloadStore().getGroups(App.getInstance().getState().getArchives(), false, App.getInstance().getIssueStore());

		archivedIssues = new ArrayList<IssueChanges>();
		
		{

			CBApplication cbApp = (CBApplication) App.getInstance();

			// Items are removed through the iterator rather than the list, which keeps the scan
			// free of ConcurrentModificationException. For example, five archive issues of which
			// two are free leave three in the grid and two in archivedIssues.
			Iterator<IssueChanges> it = allIssues.iterator();
			IssueChanges issue;
			
			// free issues are moved out of the grid list into their own list
			while (it.hasNext()) {

				issue = it.next();

				if (cbApp.isFreeIssue(issue)) {					

					it.remove();

					archivedIssues.add(issue);

				}

			}

		}
		
		Collections.sort(archivedIssues, Issue.mediaDateOrder);
		
		issueAdapter = new GroupedList<IssueChanges>(allIssues);

		// The adapter is attached to the period list and then index 0 is selected, so a period is
		// active on first show.
		gridAdapter = new ArchiveLoadTask(this, issueAdapter);

		gridAdapter.attachTo(this.periodList);

		gridAdapter.selectIndex(0);

	}

	@Override
	public void onDismiss(DialogInterface dialog) {

		// This is the same split as in onCreate. The result goes to setSource on the adapter
		// already attached to the period list, so no new adapter is made, and archivedIssues is
		// not re-sorted here.
		allIssues = App.getInstance().getDownloadStore().getGroups(App.getInstance().getState().getArchives(), false, App.getInstance().getIssueStore());

		archivedIssues = new ArrayList<IssueChanges>();
		
		{

			CBApplication cbApp = (CBApplication) App.getInstance();

			Iterator<IssueChanges> it = allIssues.iterator();
			IssueChanges issue;
			
			while (it.hasNext()) {

				issue = it.next();

				if (cbApp.isFreeIssue(issue)) {					

					it.remove();

					archivedIssues.add(issue);

				}

			}

		}
		
		issueAdapter = new GroupedList<IssueChanges>(allIssues);

		gridAdapter.setSource(issueAdapter);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The cell's tag carries the issue (item) and its download state, which are used below.
		ArchiveItemHolder holder = (ArchiveItemHolder) view.getTag();

		if (deleteHelper.isEditMode()) {

			deleteHelper.toggleItem(holder.item);

		} else {

			// State 0 starts a download. State 3 with pending changes drops the subscription,
			// calls delete on the download state and downloads again, while state 3 without
			// changes opens the PDF. Any other state does nothing here.
			if (holder.downloadState.getState() == 0) {

				App.getInstance().downloadIssue(holder.item);

			} else if (holder.downloadState.getState() == 3) {

				if (holder.item.hasChanges()) {

					App.getInstance().getDownloadStore().removeSubscription(holder.item);

					holder.downloadState.delete();

					App.getInstance().downloadIssue(holder.item);
					
				} else {

					openIssuePdf(holder.item, 0, false);

				}

			}

		}

		// Redraws the visible cells so new selection marks and download states show without
		// rebuilding the adapter.
		this.issueGrid.invalidateViews();

	}

}
