/*
 * Grid of bookmarked pages read from the shared PageStore: the store is rescanned and the adapter
 * rebuilt on every resume and whenever the progress dialog is dismissed. A tap either toggles the
 * bookmark's selection when BookmarksSelectionListener is in select mode, or looks up the
 * bookmark's issue by group id in the download store and opens it with the publication's zoom
 * settings.
 */
package com.obnomex.pdftest;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.obnomex.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PFragment;
import com.obnomex.p4p.appconfig.Issue;
import com.obnomex.p4p.bookmarks.CachedPage;
import com.obnomex.p4p.bookmarks.PageStore;

import java.text.SimpleDateFormat;
import java.util.List;

public class PdfTestBookmarksFragment extends P4PFragment implements DialogInterface.OnDismissListener, AdapterView.OnItemClickListener {

	List<CachedPage> bookmarks;

	GridView gridView;
	String title;

	View firstPanel;
	View secondPanel;
	View thirdPanel;

	BookmarksSelectionListener bookmarkSelection;
	BookmarksAdapter bookmarkAdapter;

	ProgressDialog progressDialog;

	SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy");

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}

	/**
	 * Writes to gridView, so it may only run after onCreateView; onResume meets this because the
	 * view is created before resume.
	 */
	private void reloadBookmarks() {

		PageStore.getInstance().scan();
		bookmarks = PageStore.getInstance().getPages();

		bookmarkAdapter = new BookmarksAdapter(this, bookmarks);
		gridView.setAdapter(bookmarkAdapter);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View result = inflater.inflate(R.layout.bookmarks_fragment, container, false);

		title = this.getString(R.string.bookmarks_title);

		gridView = (GridView) result.findViewById(R.id.grid);
		gridView.setOnItemClickListener(this);

		firstPanel = result.findViewById(R.id.first_panel);
		secondPanel = result.findViewById(R.id.second_panel);
		thirdPanel = result.findViewById(R.id.third_panel);

		View[] toHide = new View[] { thirdPanel, secondPanel };
		View[] toShow = new View[] { firstPanel };

		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getText(R.string.please_wait));
		// Not cancelable, so only code closes it, and each dismissal rebuilds the grid through
		// onDismiss.
		progressDialog.setOnDismissListener(this);

		bookmarkSelection = new BookmarksSelectionListener(this, firstPanel, secondPanel, thirdPanel, toHide, toShow, getText(R.string.selection_title),

		progressDialog);

		// The list is filled here, but no adapter is set until reloadBookmarks runs in onResume.
		PageStore.getInstance().scan();
		bookmarks = PageStore.getInstance().getPages();

		return result;
	}

	@Override
	public void onDismiss(DialogInterface arg0) {

		this.reloadBookmarks();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int index, long id) {

		BookmarkViewHolder holder = (BookmarkViewHolder) view.getTag();

		if (bookmarkSelection.isSelectMode()) {
			bookmarkSelection.toggleSelection(holder.bookmark);
			// Only select mode redraws here, to show the toggled selection.
			gridView.invalidateViews();
		} else {
			// The group id must map to a subscription in the download store, since the item's
			// publication is read directly; the bookmark's revision is passed as openIssue's page
			// argument.
			int groupId = holder.bookmark.getGroupId();
			Issue item = App.getInstance().getDownloadStore().getSubscription(groupId);

			((PdfTestActivity) this.getActivity()).openIssue(item, holder.bookmark.getRevision(), false, item.getPublication().getProperties().isPdfPortraitZoom50(), item.getPublication().getProperties().isPdfLandscapeZoom50());

		}

	}

	@Override
	public void onResume() {

		super.onResume();
		this.reloadBookmarks();
	}

}
