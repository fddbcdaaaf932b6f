/*
 * Holds the views of one bookmark row and fills them from a cached page: cover bitmap, page
 * number, weekday plus date, and a delete mark that shows only in edit mode. The cover can arrive
 * after binding, when the page calls onBitmapLoaded. That method updates the image only if this
 * holder still shows that page.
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

final class BookmarkItemHolder2 implements PageCallback {
	final BookmarksActivity activity;
	CachedPage issue;
	ImageView coverImage, delMarkImage;
	TextView pageText, issueText;

	BookmarkItemHolder2(BookmarksActivity owner, View v) {
		activity = owner;
		coverImage = (ImageView) v.findViewById(R.id.archItemCoverImageView);
		delMarkImage = (ImageView) v.findViewById(R.id.archItemDelMarkImageView);
		pageText = (TextView) v.findViewById(R.id.bmarkPageText);
		issueText = (TextView) v.findViewById(R.id.bmarkItemIssueText);
	}

	final void bind(CachedPage page) {
		issue = page;

		// Passing this holder as the callback lets the page report a bitmap that finishes loading
		// later.
		Bitmap bm = page.getBitmap(this);
		coverImage.setImageBitmap(bm);

		pageText.setText(String.format(activity.singlePageText, issue.getDisplayNumber()));

		issueText.setText(DateUtils.getDayOfWeekString(page.getDayOfWeek(),
				DateUtils.LENGTH_SHORT)
				+ " " + activity.dateFormat.format(page.getDate()));

		if (activity.selectionHelper.isEditMode()) {
			delMarkImage.setEnabled(activity.selectionHelper.isSelected(issue));
			delMarkImage.setVisibility(View.VISIBLE);
		} else {
			delMarkImage.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public final boolean onBitmapLoaded(CachedPage page) {
		// Holders are reused for other rows, so a late callback for a page this holder no longer
		// shows returns false and changes nothing.
		if (issue == page) {

			Bitmap bm = issue.getBitmap(null);
			if (bm != null)
				coverImage.setImageBitmap(bm);

			return true;
		}

		return false;
	}
}
