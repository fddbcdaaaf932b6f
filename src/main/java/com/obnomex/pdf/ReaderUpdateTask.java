/*
 * Runnable that makes the activity's overlay reload its selection, doing nothing while the overlay
 * is null.
 */
package com.obnomex.pdf;

final class ReaderUpdateTask implements Runnable {
	final PdfReaderActivity activity;
	
	/**
	 * constructor
	 */
	ReaderUpdateTask(final PdfReaderActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		if (this.activity.overlay != null)
			this.activity.overlay.reloadSelection();
	}
}
