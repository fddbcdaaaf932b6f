package com.obnomex.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Simple filter for zip file identification.
 */
final class ZipFileFilter implements FilenameFilter {
	/**
	 * Case-insensitive suffix test, so "A.ZIP" is accepted. dir is not read.
	 */
	public final boolean accept(File dir, String filename) {
		return filename.toLowerCase().endsWith(".zip");
	}
}
