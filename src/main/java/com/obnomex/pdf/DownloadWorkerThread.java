/*
 * Background thread, started by its own constructor, that takes download tasks from the service
 * and processes each until takeNextRequest returns null; any throwable restarts the polling loop.
 */
package com.obnomex.pdf;

final class DownloadWorkerThread extends Thread {
	final PdfPPDService service;
	/**
	 * package constructor
	 * @param service
	 */
	public DownloadWorkerThread(final PdfPPDService service) {
		super();
		this.service = service;
		start();
	}
	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	@Override
	public final void run() {
		while(true)
			try {
				PageDownloadTask task;
				while((task = service.takeNextRequest()) != null) {
					final long startTime = System.currentTimeMillis();
					task.process();
				}
				// no more requests
				return;
			} catch(final Throwable t) {}
	}
}
