/*
 * Holds the views of one bookmark grid cell and fills them from a cached page. bind shows the
 * page's bitmap and passes this holder as the callback. onBitmapLoaded later sets the image only
 * if the holder is still bound to that page, because a recycled cell may have been rebound in the
 * meantime. In edit mode the delete mark is shown, and its enabled state tells whether the page is
 * picked.
 */
package com.obnomex.cobi;

import android.graphics.Bitmap;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.cobispiele.R;
import com.obnomex.p4p.bookmarks.CachedPage;
import com.obnomex.p4p.bookmarks.PageCallback;

final class BookmarkItemHolder implements PageCallback {

    ImageView coverView;
    ImageView deleteMark;
    TextView pageText;
    TextView issueText;
    CachedPage bookmark;

    final HomeBookmarksActivity activity;

    BookmarkItemHolder(HomeBookmarksActivity activity, View view) {
        this.activity = activity;
        coverView = (ImageView) view.findViewById(R.id.archItemCoverImageView);
        deleteMark = (ImageView) view.findViewById(R.id.archItemDelMarkImageView);
        pageText = (TextView) view.findViewById(R.id.bmarkPageText);
        issueText = (TextView) view.findViewById(R.id.bmarkItemIssueText);

    }

    final void bind(CachedPage item) {
        bookmark = item;
        coverView.setImageBitmap(bookmark.getBitmap(this));
        pageText.setText(String.format(activity.singlePageLabel, bookmark.getDisplayNumber()));
        // The issue line is the short weekday name, a space, and the page date formatted with the
        // activity's date format.
        issueText.setText(DateUtils.getDayOfWeekString(bookmark.getDayOfWeek(), DateUtils.LENGTH_SHORT) + " "
                + activity.dateFormat.format(bookmark.getDate()));

        if (activity.bookmarkEditor.isEditMode()) {
            // The mark's enabled state carries whether the page is picked for deletion.
            deleteMark.setEnabled(activity.bookmarkEditor.isSelected(bookmark));
            deleteMark.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the cell's layout the same in and out of edit mode.
            deleteMark.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public final boolean onBitmapLoaded(CachedPage page) {
        // A holder that has since been bound to another page ignores the callback and returns
        // false.
        if (bookmark == page) {
            Bitmap b = bookmark.getBitmap(null);
            if (b != null) {
                coverView.setImageBitmap(b);
            }
            return true;
        }
        return false;
    }
}
