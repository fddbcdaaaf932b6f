package com.obnomex.pdf;

import android.os.AsyncTask;

import com.obnomex.pdf.engine.PageView;

/**
 * Adds the given pages to the downloaded pages group in the background, then hides the progress
 * dialog and refreshes the reader. Starts itself.
 */
final class PageLoadTask extends AsyncTask<Void, Void, Void> {
	final PdfReaderActivity activity;
	final int[] rawIds;

	PageLoadTask(final PdfReaderActivity activity, final int[] rawIds) {
		this.activity = activity;
		this.rawIds = rawIds;
		// The task starts as soon as it is built; AsyncTask runs a task only once, so calling
		// execute again on it would throw.
		execute((Void) null);
	}

	@Override
	protected final Void doInBackground(final Void... params) {
		try {
			for (int i = 0; i < rawIds.length; i++) {
				final PageView page = PdfReaderActivity.getDocumentPages()[rawIds[i]];
				// A page is created only for revisions not yet downloaded, so running the task
				// again for the same ids adds nothing.
				for (int r = 0; r < page.getRevisionIds().length; r++)
					if (!PdfReaderActivity.downloadManager.hasRevision(page.getRevisionIds()[r]))
						PdfReaderActivity.downloadManager.createPage(null, page.getRevisionIds()[r]);
			}
		} catch (final Throwable t) {
			// A failure stops the loop at that page, but onPostExecute still runs, so the progress
			// dialog is always hidden.
			t.printStackTrace();
		}
		return null;
	}

	@Override
	protected final void onPostExecute(final Void result) {
		activity.hideProgressDialog();
		activity.runOnUiThread(new ReaderUpdateTask(activity));
	}
}
