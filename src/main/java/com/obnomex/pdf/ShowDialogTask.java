/*
 * Runnable that shows the progress dialog returned by the activity's getProgressDialog, with no
 * error handling of its own.
 */
package com.obnomex.pdf;

final class ShowDialogTask implements Runnable {
	final PdfReaderActivity activity;
	
	/**
	 * constructor
	 */
	ShowDialogTask(final PdfReaderActivity activity) {
		this.activity = activity;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		this.activity.getProgressDialog().show();
	}
}
