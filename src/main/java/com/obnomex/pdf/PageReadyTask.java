package com.obnomex.pdf;

/**
 * Refreshes the page strip once a page is shown, so pages that arrived meanwhile show as there.
 */
final class PageReadyTask implements Runnable {
	final PdfReaderActivity activity;

	PageReadyTask(final PdfReaderActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// The overlay may not exist yet or may be hidden; then there is nothing to refresh.
		if (activity.isOverlayShown() && (activity.overlay != null))
			activity.overlay.notifyDataSetChanged();
	}
}
