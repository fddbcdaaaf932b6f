/*
 * Runnable that turns per-page ready flags into progress on the activity's indicator and refreshes
 * the overlay while it is shown.
 */
package com.obnomex.pdf;

final class PageStatusUpdateTask implements Runnable {
	final PdfReaderActivity activity;
	
	final boolean pageFlags[];

	/**
	 * constructor
	 * @param activity
	 */
	PageStatusUpdateTask(final PdfReaderActivity activity, final boolean pageFlags[]) {
		this.activity = activity;
		this.pageFlags = pageFlags;
	}


	@Override
	public final void run() {
		// One-based position of the last ready page, staying 1 when none is ready; flags true,
		// false, true, false give 3.
		int lastAvailablePos = 1;
		
		for(int i = 0; i < pageFlags.length; i++)
			if (pageFlags[i])
				lastAvailablePos = i + 1;
		
		// try update overlay
		if (activity.progressIndicator != null)
			activity.progressIndicator.setProgress(pageFlags.length, lastAvailablePos);
		if (activity.isOverlayShown() && (activity.overlay != null))
			activity.overlay.notifyDataSetChanged();
	}
}
