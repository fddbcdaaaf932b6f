/*
 * Runs select mode for the bookmarks grid. Enter swaps the normal views for the select views and
 * disables delete; cancel swaps them back, turns select mode off and clears the selection. Holders
 * read isSelectMode and isSelected during bind, and toggleSelection keeps delete enabled only
 * while at least one page is selected. Confirming the dialog starts a DeletePagesTask for the
 * selected pages when there are any, then leaves select mode by taking the cancel path.
 */
package com.obnomex.pdftest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;

import com.obnomex.R;
import com.obnomex.p4p.bookmarks.DeletePagesTask;
import com.obnomex.p4p.bookmarks.CachedPage;

import java.util.HashSet;

final class BookmarksSelectionListener implements DialogInterface.OnClickListener, View.OnClickListener {
	final PdfTestBookmarksFragment fragment;

	private View enterButton;
	private View cancelButton;
	private View deleteButton;
	private View[] normalViews;
	private View[] selectViews;
	private AlertDialog confirmDialog;
	private ProgressDialog progressDialog;

	/**
	 * Sets itself as click listener on enter, cancel and delete, and creates the confirmation
	 * dialog once with both buttons routed back here.
	 */
	public BookmarksSelectionListener(final PdfTestBookmarksFragment fragment, View enter, View cancel, View delete, View[] selectViews, View[] normalViews, CharSequence message, ProgressDialog progressDialog) {
		this.fragment = fragment;
		this.selectMode = false;
		selected = new HashSet<CachedPage>();

		this.enterButton = enter;
		enterButton.setOnClickListener(this);
		this.cancelButton = cancel;
		cancelButton.setOnClickListener(this);
		this.deleteButton = delete;
		deleteButton.setOnClickListener(this);

		this.normalViews = normalViews;
		this.selectViews = selectViews;

		confirmDialog = new AlertDialog.Builder(fragment.getActivity())
				.setMessage(message)
				.setPositiveButton(R.string.confirm, this)
				.setNegativeButton(R.string.cancel, this)
				.create();

		this.progressDialog = progressDialog;
	}

	private boolean selectMode;

	/**
	 * Invalidating the grid makes every visible holder bind again and pick up the new mode.
	 */
	private void setSelectMode(boolean value) {
		this.selectMode = value;
		fragment.gridView.invalidateViews();
	}

	public final boolean isSelectMode() {
		return selectMode;
	}

	private HashSet<CachedPage> selected;

	/**
	 * True means the page is now selected, false means it was deselected; when the set becomes
	 * empty, delete is disabled, e.g. select P, toggle P again, delete goes off.
	 */
	public final boolean toggleSelection(CachedPage item) {
		boolean selection = selected.remove(item);
		boolean result;

		if (selection) {
			if (selected.size() == 0) {
				deleteButton.setEnabled(false);
				deleteButton.postInvalidate();
			}
			result = false;
		} else {
			selected.add(item);
			deleteButton.setEnabled(true);
			deleteButton.postInvalidate();
			result = true;
		}
		return result;
	}

	public final boolean isSelected(Object item) {
		return selected.contains(item);
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The negative button does nothing here, so the selection and select mode stay as they
		// were.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			if (0 < selected.size()) {
				(new DeletePagesTask(selected, progressDialog)).execute((Void) null);
			}
			// Taken even when nothing was selected, so confirming always leaves select mode.
			onClick(cancelButton);
		}
	}

	@Override
	public final void onClick(View view) {
		if (view == enterButton) {
			for (int i = 0; i < normalViews.length; i++) {
				normalViews[i].setVisibility(View.GONE);
			}
			for (int i = 0; i < selectViews.length; i++) {
				selectViews[i].setVisibility(View.VISIBLE);
			}
			deleteButton.setEnabled(false);
			setSelectMode(true);
		} else if (view == cancelButton) {
			for (int i = 0; i < selectViews.length; i++) {
				selectViews[i].setVisibility(View.GONE);
			}
			for (int i = 0; i < normalViews.length; i++) {
				normalViews[i].setVisibility(View.VISIBLE);
			}
			setSelectMode(false);
			selected.clear();
		} else if (view == deleteButton) {
			// asks first; the dialog's yes deletes, then leaves select mode
			confirmDialog.show();
		}
	}
}
