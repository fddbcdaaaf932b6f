/*
 * Runnable that asks the activity's pager adapter to show one page index, swallowing any failure
 * so run never throws.
 */
package com.obnomex.pdf;

final class GotoPageTask implements Runnable {
	final PdfReaderActivity activity;
	
	final int pageIndex;
	/**
	 * constructor
	 */
	GotoPageTask(final PdfReaderActivity activity, final int pageIndex) {
		this.activity = activity;
		this.pageIndex = pageIndex;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		try {
			activity.pagerAdapter.showPage(pageIndex);
		} catch(final Throwable t) {}
	}
}
