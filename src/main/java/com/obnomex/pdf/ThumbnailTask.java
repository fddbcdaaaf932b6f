package com.obnomex.pdf;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.obnomex.p4p.bookmarks.PageGroup;
import com.obnomex.pdf.engine.PageView;

/**
 * Hands a cut-out of a page to the reader's send target, the downloaded pages group, where it is
 * kept as a marked copy of the page.
 */
final class ThumbnailTask extends AsyncTask<Void, Void, Boolean> {
	final PdfReaderActivity activity;
	final Bitmap bitmap;
	final PageView page;

	ThumbnailTask(final PdfReaderActivity activity, final Bitmap bitmap, final PageView page) {
		this.activity = activity;
		this.bitmap = bitmap;
		this.page = page;
	}

	@Override
	protected final Boolean doInBackground(final Void... params) {
		// Without a send target nothing is added and the result is false, so the reader is not
		// refreshed.
		final PageGroup target = (PageGroup) activity.getSendTarget();
		// The page must have at least one revision id; only the first one is passed.
		return target != null && target.addPageWithBitmap(bitmap, page.getRevisionIds()[0]) != null;
	}

	@Override
	protected final void onPostExecute(final Boolean result) {
		// result is never null here, because doInBackground returns a boolean expression.
		if (result)
			activity.runOnUiThread(new ReaderUpdateTask(activity));
	}
}
