package com.obnomex.pdf;

import java.io.File;

/**
 * Told when a page tile has been rendered and written to its file.
 */
public interface FileCallback {
	public void onFileDone(File file);
}
