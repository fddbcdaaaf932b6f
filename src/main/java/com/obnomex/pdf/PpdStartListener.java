/*
 * Listener that, when a zip task finishes, starts the PPD service with the file, key and refresh
 * flag stored at construction.
 */
package com.obnomex.pdf;

import com.obnomex.p4p.App;
import com.obnomex.util.download.ZipTask;
import com.obnomex.util.download.ZipTaskListener;

import java.io.File;

/**
 * zipTaskListener that starts the PPD service when the zip download is done
 *
 */
public final class PpdStartListener implements ZipTaskListener {
	
	private java.io.File file;
	private String key;
	/**
	 * Passed unchanged to startPpdService, like file and key.
	 */
	private boolean forceRefresh;
	
	/**
	 * constructor
	 * @param file - target file
	 * @param key - key passed to the service
	 */
	public PpdStartListener(final File file, final String key, final boolean forceRefresh) {
		this.file = file;
		this.key = key;
		this.forceRefresh = forceRefresh;
	}
	
	/* (non-Javadoc)
	 * @see com.obnomex.util.download.ZipTaskListener#onDone(com.obnomex.util.download.ZipTask)
	 */
	@Override
	public final void onDone(ZipTask task) {
		// The service starts only when the zip's state is 3; any other state is ignored and this
		// method does not retry.
		if (task.getZip().getState() == 3)
			PdfPPDService.startPpdService(App.getInstance(), file, key, forceRefresh);
	}

}
