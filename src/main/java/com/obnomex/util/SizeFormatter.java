package com.obnomex.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Locale;

/**
 * Texts for sizes and progress shown in the lists, and reading a small text file (UTF-8) whole.
 */
public final class SizeFormatter {

	private SizeFormatter() {
	}

	/**
	 * Bytes as "512 B", "12.3 KB" or "4.5 MB".
	 */
	public static String formatSize(long bytes) {
		// Both signs are checked, so negative sizes are formatted the same way.
		if (bytes < 1024L && bytes > -1024L) {
			return bytes + " B";
		}
		if (bytes < 1024L * 1024L && bytes > -1024L * 1024L) {
			// Locale.US keeps a dot as the decimal sign whatever the device locale: 12,595 bytes
			// give "12.3 KB".
			return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
		}
		return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
	}

	/**
	 * Progress of max as a whole percentage, e.g. "45 %".
	 */
	public static String formatProgress(int progress, int max) {
		// 100L keeps the product a long, since 100 * 30,000,000 would overflow an int before
		// dividing. A max of 0 or less gives "0 %".
		return (max <= 0 ? 0 : (int) (100L * progress / max)) + " %";
	}

	/**
	 * The file's text, or null when it is missing or can't be read.
	 */
	public static String readText(File file) {
		if (file == null || !file.isFile()) {
			return null;
		}
		try {
			InputStream in = new FileInputStream(file);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				int n;
				// The loop ends on the -1 that read returns at end of file.
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
