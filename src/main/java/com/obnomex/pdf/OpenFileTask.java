/*
 * Opens a file on a background thread and fills PdfReaderActivity's static document, media index
 * and bookmark group. It then clears the activity's task reference and calls initReader with the
 * outcome.
 */
package com.obnomex.pdf;

import android.os.AsyncTask;

import com.obnomex.p4p.bookmarks.PageStore;
import com.obnomex.p4p.c.MediaStore;
import com.obnomex.pdf.engine.PageSource;

import java.io.File;

/**
 * Opens the reader's document in the background and sets the reader's document, search adapter,
 * media index and downloaded pages group; then sets the reader up.
 */
final class OpenFileTask extends AsyncTask<File, Void, Boolean> {
	final PdfReaderActivity activity;

	OpenFileTask(final PdfReaderActivity activity) {
		this.activity = activity;
	}

	@Override
	protected final Boolean doInBackground(final File... files) {
		final PageSource doc = activity.openDocument(files[0]);
		// A null document returns false and leaves the static fields as they were.
		if (doc == null)
			return false;
		activity.createRenderer(doc);
		PdfReaderActivity.contentIndex = activity.hasMedia() ? MediaStore.loadMediaIndex(doc.getDirectory()) : null;
		final String prefix = activity.getBookmarksPrefix();
		PdfReaderActivity.downloadManager = prefix != null && PageStore.getInstance() != null ? PageStore.getInstance().loadGroup(prefix) : null;
		// The document is set last, after the renderer, index and group.
		PdfReaderActivity.document = doc;
		return true;
	}

	@Override
	protected final void onPostExecute(final Boolean result) {
		activity.openTask = null;
		// Outside page-by-page mode the file is complete, so the bar is set to page count out of
		// page count.
		if (result && !activity.isPpdMode() && activity.progressIndicator != null)
			activity.progressIndicator.setProgress(PdfReaderActivity.document.getPageCount(), PdfReaderActivity.document.getPageCount());
		activity.initReader(result);
	}
}
