/*
 * Drives the archive grid's select mode. The enter button hides the normal views, shows the select
 * views and starts with delete disabled, and the cancel button reverses that and empties the
 * selection. Row holders ask isSelectMode and isSelected while binding, and toggleSelection adds
 * or removes an issue, with delete enabled only while something is selected. The delete button
 * opens a confirmation whose confirm button starts an ArchiveDeleteTask on the selected set and
 * then leaves select mode through the cancel path.
 */
package com.obnomex.pdftest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;

import com.obnomex.R;
import com.obnomex.p4p.ArchiveDeleteTask;
import com.obnomex.p4p.appconfig.Issue;

import java.util.HashSet;

final class ArchivSelectionListener implements DialogInterface.OnClickListener, View.OnClickListener {
	final PdfTestArchivFragment fragment;

	private View enterButton;
	private View cancelButton;
	private View deleteButton;
	private View[] normalViews;
	private View[] selectViews;
	private AlertDialog confirmDialog;
	private ProgressDialog progressDialog;

	/**
	 * Registers itself on all three buttons and builds the confirmation dialog once, handling both
	 * of its buttons; the fragment must already have an activity here.
	 */
	public ArchivSelectionListener(final PdfTestArchivFragment fragment, View enter, View cancel, View delete, View[] selectViews, View[] normalViews, CharSequence message, ProgressDialog progressDialog) {
		this.fragment = fragment;
		this.selectMode = false;
		selected = new HashSet<Issue>();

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
	 * Redraws the visible grid rows so each holder rebinds and shows or hides its check mark for
	 * the new mode.
	 */
	private void setSelectMode(boolean value) {
		this.selectMode = value;
		fragment.gridView.invalidateViews();
	}

	public final boolean isSelectMode() {
		return selectMode;
	}

	private HashSet<Issue> selected;

	/**
	 * Returns true when the issue becomes selected and false when it was removed; for example,
	 * selecting A and then toggling A again leaves the set empty and delete disabled.
	 */
	public final boolean toggleSelection(Issue item) {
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
		// Any other button only dismisses the dialog, keeping both the selection and select mode.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			if (0 < selected.size()) {
				(new ArchiveDeleteTask(selected, progressDialog)).execute((Void) null);
			}
			// Leaving select mode clears the selection; the task has copied the set before this call.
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

			confirmDialog.show();
		}
	}
}
