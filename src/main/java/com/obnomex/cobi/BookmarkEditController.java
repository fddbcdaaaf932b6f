/*
 * Runs the edit mode of the bookmark grid. The edit button hides the normal views and shows the
 * edit views. toggleSelection collects pages and keeps the delete button enabled only while at
 * least one page is picked. Delete asks for confirmation before a DeletePagesTask runs on the
 * picked pages. Cancel, and a confirmed delete, swap the views back, leave edit mode and clear the
 * selection; grid rows read isEditMode and isSelected whenever they are redrawn.
 */
package com.obnomex.cobi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;

import com.obnomex.cobispiele.R;
import com.obnomex.p4p.bookmarks.CachedPage;
import com.obnomex.p4p.bookmarks.DeletePagesTask;

import java.util.HashSet;

final class BookmarkEditController implements View.OnClickListener, DialogInterface.OnClickListener {

    private View deleteButton;
    private View cancelButton;
    private View editButton;
    private AlertDialog confirmDialog;
    private boolean editing;
    private View[] normalViews;
    private View[] editViews;
    /**
     * Pages picked for deletion; because this is a set, toggling the same page twice removes it
     * again.
     */
    private HashSet<CachedPage> selected;
    private ProgressDialog progressDialog;

    final HomeBookmarksActivity activity;

    public BookmarkEditController(HomeBookmarksActivity activity, View editButton, View cancelButton, View deleteButton,
            View[] editViews, View[] normalViews, CharSequence deleteMessage, ProgressDialog progressDialog) {
        this.activity = activity;
        this.editing = false;
        this.selected = new HashSet<CachedPage>();
        this.editButton = editButton;
        this.editButton.setOnClickListener(this);
        this.cancelButton = cancelButton;
        this.cancelButton.setOnClickListener(this);
        this.deleteButton = deleteButton;
        this.deleteButton.setOnClickListener(this);
        this.normalViews = normalViews;
        this.editViews = editViews;

        confirmDialog = new AlertDialog.Builder(activity).setMessage(deleteMessage)
                .setPositiveButton(R.string.yes, this).setNegativeButton(R.string.no, this).create();
        this.progressDialog = progressDialog;
    }

    private void setEditMode(boolean editing) {
        this.editing = editing;
        // Redrawing the grid makes every row read isEditMode and isSelected again.
        activity.gridView.invalidateViews();
    }

    public final boolean isEditMode() {
        return editing;
    }

    public final boolean isSelected(Object item) {
        return selected.contains(item);
    }

    /**
     * Returns true when the item is now picked and false when it was removed. The delete button is
     * disabled only when the last picked page is removed.
     */
    public final boolean toggleSelection(CachedPage item) {
        if (this.selected.remove(item)) {
            if (this.selected.size() == 0) {
                deleteButton.setEnabled(false);
                deleteButton.postInvalidate();
            }
            return false;
        } else {
            this.selected.add(item);
            deleteButton.setEnabled(true);
            deleteButton.postInvalidate();
            return true;
        }
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Only the yes button is handled; the no button just closes the dialog.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (selected.size() > 0) {
                new DeletePagesTask(selected, progressDialog).execute((Void) null);
            }
            // Goes through the cancel path to restore the views, leave edit mode and clear the
            // selection, even when nothing was picked.
            onClick(cancelButton);
        }
    }

    @Override
    public final void onClick(View v) {
        if (v == editButton) {
            for (int i = 0; i < normalViews.length; i++) {
                normalViews[i].setVisibility(View.GONE);
            }
            for (int i = 0; i < editViews.length; i++) {
                editViews[i].setVisibility(View.VISIBLE);
            }
            // Stays disabled until toggleSelection picks the first page.
            deleteButton.setEnabled(false);
            setEditMode(true);
        } else if (v == deleteButton) {
            // The delete button asks for confirmation; the dialog's yes button removes the pages.
            confirmDialog.show();
        } else if (v == cancelButton) {
            for (int i = 0; i < editViews.length; i++) {
                editViews[i].setVisibility(View.GONE);
            }
            for (int i = 0; i < normalViews.length; i++) {
                normalViews[i].setVisibility(View.VISIBLE);
            }
            setEditMode(false);
            // Clearing here means the next edit session starts with no pages picked.
            selected.clear();
        }
    }

}
