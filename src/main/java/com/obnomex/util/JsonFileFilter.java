package com.obnomex.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Simple filter for json file identification.
 */
final class JsonFileFilter implements FilenameFilter {
	
	@Override
	public final boolean accept(File dir, String filename) {
		// Case-insensitive suffix test, so "DATA.JSON" is accepted. dir is not read.
		return filename.toLowerCase().endsWith(".json");
	}
	
}
