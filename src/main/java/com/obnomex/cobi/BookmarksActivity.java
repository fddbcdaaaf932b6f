/*
 * Lists saved pages from PageStore in a period-grouped grid, with an edit mode for selecting and
 * deleting them. Every load reloads the store, wraps its pages in a GroupedList and hands that to
 * the BookmarksLoadTask attached to the period list. onStart reloads and selects the first period.
 * Closing the delete progress dialog reloads but keeps the current selection. Tapping a page
 * outside edit mode finds its issue by group id and opens the PDF at the page's revision.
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
import com.obnomex.p4p.bookmarks.CachedPage;
import com.obnomex.p4p.bookmarks.PageStore;
import com.obnomex.util.grouping.GroupedList;

import java.text.SimpleDateFormat;
import java.util.List;

public class BookmarksActivity extends CBActivity implements DialogInterface.OnDismissListener, AdapterView.OnItemClickListener {

	TextView headerText;

	String headerTitle;

	String singlePageText;
	
	ListView periodList;

	GridView bookmarkGrid;

	GroupedList<CachedPage> bookmarkAdapter;

	ArchivePeriodNavAdapter<CachedPage> gridAdapter;

	View editButton;

	View editCancelButton;

	View editConfirmButton;

	ProgressDialog progressDialog3;

	BookmarksEditMode selectionHelper;

	BookmarksAdapter deleteHelper;
	
	List<CachedPage> bookmarks;

	SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy");

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Without app state the activity finishes right away and builds no views.
		if (App.getInstance().getState() == null) {

			super.isInappFullScreen();

			return;

		}
		
		super.setContentView(R.layout.act_bookmarks);

		super.disableButton(R.id.homebarBookmarksBtn, false);
		
		headerTitle = getString(R.string.pinnwandHeader);

		singlePageText = getString(R.string.pdf_singlePage);

		this.headerText = (TextView) this.findViewById(R.id.archGridHeaderText);

		this.headerText.setText(headerTitle);

		this.periodList = (ListView) this.findViewById(R.id.archPeriodList);

		this.bookmarkGrid = (GridView) this.findViewById(R.id.archGridView);

		this.bookmarkGrid.setOnItemClickListener(this);

		this.editButton = this.findViewById(R.id.archEditBtn);

		this.editCancelButton = this.findViewById(R.id.archEditCancelBtn);

		this.editConfirmButton = this.findViewById(R.id.archEditConfirmBtn);

		View[] editButtons = {this.editConfirmButton, this.editCancelButton};

		View[] bottomViews = {editButton, this.headerText};
		
		// The dialog cannot be cancelled, so only a dismiss call closes it, and that dismissal
		// runs onDismiss, which reloads the bookmarks.
		this.progressDialog3 = new ProgressDialog(this);

		this.progressDialog3.setIndeterminate(true);

		this.progressDialog3.setCancelable(false);

		this.progressDialog3.setMessage(this.getText(R.string.archiveDeleteProgressMsg));

		this.progressDialog3.setOnDismissListener(this);

		this.selectionHelper = new BookmarksEditMode(this, this.editButton, this.editCancelButton, this.editConfirmButton, editButtons, bottomViews, this.getText(R.string.bookmarksDeleteConfirmMsg), this.progressDialog3);

		// onStart runs after onCreate, so on first show this load is done again by
		// reloadBookmarks(0).
		PageStore.getInstance().reload();
		bookmarks = PageStore.getInstance().getPages();
		bookmarkAdapter = new GroupedList<CachedPage>(bookmarks);

		gridAdapter = new BookmarksLoadTask(this, bookmarkAdapter);

		gridAdapter.attachTo(this.periodList);

		gridAdapter.selectIndex(0);
	
	}

	@Override
	public void onDismiss(DialogInterface dialog) {

		this.reloadBookmarks(-1);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		BookmarkItemHolder2 holder = (BookmarkItemHolder2) view.getTag();

		if (selectionHelper.isEditMode()) {

			selectionHelper.toggleItem(holder.issue);

			// Redraws the cells so the toggled selection shows.
			bookmarkGrid.invalidateViews();

		} else {
			
			// Only the group id and revision come from the page; the issue itself is the download
			// store's subscription for that group.
			int groupId = holder.issue.getGroupId();

			Issue issue = App.getInstance().getDownloadStore().getSubscription(groupId);

			openIssuePdf(issue, holder.issue.getRevision(), false);

		}

	}

	/**
	 * A negative openPos only swaps the data source and leaves the selected period alone, as
	 * onDismiss does with -1. Zero or more also selects that period, as onStart does with 0.
	 */
	private void reloadBookmarks(int openPos) {

		PageStore.getInstance().reload();

		bookmarks = PageStore.getInstance().getPages();

		bookmarkAdapter = new GroupedList<CachedPage>(bookmarks);

		gridAdapter.setSource(bookmarkAdapter);

		if (openPos >= 0) gridAdapter.selectIndex(openPos);

	}
	
	@Override
	protected void onStart() {

		super.onStart();

		this.reloadBookmarks(0);
		
	}

}
