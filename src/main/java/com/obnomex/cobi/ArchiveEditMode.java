/*
 * Runs the archive's edit mode. The edit button swaps normalViews for editViews, and item taps
 * toggle issues in a selection set. The delete button opens a confirm dialog whose yes starts
 * ArchiveDeleteTask on the set and then leaves edit mode through the cancel path. Item holders
 * read isEditMode and isSelected when they bind, so each mode change invalidates the grid's views.
 */
package com.obnomex.cobi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;

import com.obnomex.cobispiele.R;
import com.obnomex.p4p.ArchiveDeleteTask;

import java.util.HashSet;

/**
 * Edit mode for the archive: selects issues and deletes them after
 * confirmation.
 */
final class ArchiveEditMode implements DialogInterface.OnClickListener, View.OnClickListener {

	final ArchiveActivity activity;

	private View editButton, cancelButton, deleteButton;

	private boolean editMode;

	/**
	 * A set, so toggling the same issue twice returns it to unselected.
	 */
	private HashSet<com.obnomex.p4p.appconfig.Issue> selectedItems;

	private View[] normalViews, editViews;

	private AlertDialog confirmDialog;

	private ProgressDialog progressDialog;

	public ArchiveEditMode(ArchiveActivity activity, View editButton,
			View cancelButton, View deleteButton, View[] editViews,
			View[] normalViews, CharSequence confirmDeletionMessage,
			ProgressDialog progressDialog) {
		this.activity = activity;
		this.editMode = false;
		this.selectedItems = new HashSet<com.obnomex.p4p.appconfig.Issue>();

		this.editButton = editButton;
		this.editButton.setOnClickListener(this);

		this.cancelButton = cancelButton;
		this.cancelButton.setOnClickListener(this);

		this.deleteButton = deleteButton;
		this.deleteButton.setOnClickListener(this);

		this.normalViews = normalViews;
		this.editViews = editViews;

		this.confirmDialog = new AlertDialog.Builder(activity).setMessage(
				confirmDeletionMessage).setPositiveButton(R.string.yes, this)
				.setNegativeButton(R.string.no, this).create();

		this.progressDialog = progressDialog;
	}

	/**
	 * Enables / disables the edit mode
	 */
	private void setEditMode(boolean editMode) {
		this.editMode = editMode;
		// Redraws the visible cells so their delete marks follow the new mode.
		this.activity.issueGrid.invalidateViews();
	}

	/**
	 * 
	 * @return true if the edit mode is enabled
	 */
	public boolean isEditMode() {
		return this.editMode;
	}

	/**
	 * Toggles selection of an item
	 * 
	 * @return true if the item was selected, false if it was deselected
	 */
	public boolean toggleItem(com.obnomex.p4p.appconfig.Issue item) {
		// remove returning true means the issue was already selected, so this call deselects it.
		if (this.selectedItems.remove(item)) {

			// if last item was deselected, disable deletion
			if (this.selectedItems.size() == 0) {
				this.deleteButton.setEnabled(false);
				this.deleteButton.postInvalidate();
			}

			return false;
		} else {
			this.selectedItems.add(item);

			this.deleteButton.setEnabled(true);
			this.deleteButton.postInvalidate();

			return true;
		}
	}

	/**
	 * 
	 * @return true if the item is selected, false otherwise
	 */
	public boolean isSelected(Object item) {
		return selectedItems.contains(item);
	}

	@Override
	public void onClick(DialogInterface dlg, int which) {

		// Choosing no does nothing here, so the selection and edit mode are kept.
		if (which == DialogInterface.BUTTON_POSITIVE) {

			if (this.selectedItems.size() > 0) {
				new ArchiveDeleteTask(this.selectedItems,
						this.progressDialog).execute((Void) null);
			}
			// Nothing is deleted when the set is empty; in both cases yes then takes the cancel
			// path to leave edit mode.
			this.onClick(cancelButton);
		}
	}

	@Override
	public void onClick(View v) {

		if (v == this.editButton) {

			for (int i = 0; i < this.normalViews.length; i++) {
				this.normalViews[i].setVisibility(View.GONE);
			}
			for (int i = 0; i < this.editViews.length; i++) {
				this.editViews[i].setVisibility(View.VISIBLE);
			}
			// Delete starts disabled because the selection is empty until toggleItem adds an
			// issue.
			this.deleteButton.setEnabled(false);

			this.setEditMode(true);
		} else if (v == this.cancelButton) {

			for (int i = 0; i < this.editViews.length; i++) {
				this.editViews[i].setVisibility(View.GONE);
			}
			for (int i = 0; i < this.normalViews.length; i++) {
				this.normalViews[i].setVisibility(View.VISIBLE);
			}
			this.setEditMode(false);
			// The selection is dropped when edit mode ends, so the next session starts empty.
			this.selectedItems.clear();
		} else if (v == this.deleteButton) {

			this.confirmDialog.show();
		}
	}

}
