/*
 * Holds the widgets of one bookmark grid row and fills them from a cached page. It shows a
 * thumbnail, a title formatted from the fragment's pattern with the page's display number, the
 * bookmark date, and a check mark that follows the fragment's bookmark selection. When a page
 * bitmap finishes loading, onBitmapLoaded updates the thumbnail only if that page is still the one
 * bound to this recycled row.
 */
package com.obnomex.pdftest;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.R;
import com.obnomex.p4p.bookmarks.CachedPage;
import com.obnomex.p4p.bookmarks.PageCallback;

final class BookmarkViewHolder implements PageCallback {
	final PdfTestBookmarksFragment fragment;

	ImageView thumbnail;
	ImageView checkMark;
	TextView titleText;
	TextView pagesText;

	BookmarkViewHolder(final PdfTestBookmarksFragment fragment, View view) {
		this.fragment = fragment;

		this.thumbnail = (ImageView)view.findViewById(R.id.thumbnail);
		this.checkMark = (ImageView)view.findViewById(R.id.check_mark);
		this.titleText = (TextView)view.findViewById(R.id.title_text);
		this.pagesText = (TextView)view.findViewById(R.id.pages_text);
	}

	CachedPage bookmark;

	final void bind(CachedPage bookmark) {
		this.bookmark = bookmark;

		// Hands over this holder as the PageCallback, so a later load can reach onBitmapLoaded.
		this.thumbnail.setImageBitmap(bookmark.getBitmap(this));

		this.titleText.setText(String.format(fragment.title, this.bookmark.getDisplayNumber()));
		this.pagesText.setText(fragment.dateFormat.format(bookmark.getDate()));
		this.pagesText.setVisibility(View.VISIBLE);

		if (fragment.bookmarkSelection.isSelectMode()) {
			this.checkMark.setEnabled(fragment.bookmarkSelection.isSelected(this.bookmark));
			checkMark.setVisibility(View.VISIBLE);
		} else {
			checkMark.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public final boolean onBitmapLoaded(CachedPage page) {
		boolean rc;
		// A page bound earlier to this recycled row returns false and leaves the image alone.
		if (this.bookmark == page) {
			Bitmap bitmap = this.bookmark.getBitmap(null);
			if (bitmap != null) {
				this.thumbnail.setImageBitmap(bitmap);
			}
			rc = true;
		} else {
			rc = false;
		}
		return rc;
	}
}
