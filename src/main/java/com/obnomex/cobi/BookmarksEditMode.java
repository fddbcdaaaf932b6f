package com.obnomex.cobi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;

import com.obnomex.cobispiele.R;
import com.obnomex.p4p.bookmarks.CachedPage;
import com.obnomex.p4p.bookmarks.DeletePagesTask;

import java.util.HashSet;

/**
 * Edit mode for the bookmarks: selects pages and deletes them.
 */
final class BookmarksEditMode implements DialogInterface.OnClickListener, View.OnClickListener {

	final BookmarksActivity activity;

	private View editButton, cancelButton, deleteButton;

	private boolean editMode;

	private HashSet<CachedPage> selectedItems;

	private View[] normalViews, editViews;

	private AlertDialog confirmDialog;

	private ProgressDialog progressDialog;

	public BookmarksEditMode(BookmarksActivity activity, View editButton,
			View cancelButton, View deleteButton, View[] editViews,
			View[] normalViews, CharSequence confirmDeletionMessage,
			ProgressDialog progressDialog) {
		this.activity = activity;
		this.editMode = false;
		this.selectedItems = new HashSet<CachedPage>();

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
		this.activity.bookmarkGrid.invalidateViews();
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
	public boolean toggleItem(CachedPage item) {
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
		return this.selectedItems.contains(item);
	}

	/**
	 * Reached from the confirm dialog, which the delete button below shows.
	 */
	@Override
	public void onClick(DialogInterface dlg, int which) {

		if (which == DialogInterface.BUTTON_POSITIVE) {

			if (this.selectedItems.size() > 0) {
				new DeletePagesTask(this.selectedItems,
						this.progressDialog).execute((Void) null);
			}
			this.onClick(this.cancelButton);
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
			this.selectedItems.clear();
		} else if (v == this.deleteButton) {
			// Bookmarks are deleted after confirmation, and edit mode is then left.
			this.confirmDialog.show();

		}
	}

}
