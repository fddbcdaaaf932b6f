package com.obnomex.pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Page thumbnails kept on disk as PNG files at &lt;cacheDir&gt;/cache/&lt;pageIdx&gt;.thumb, the name the
 * page-by-page download gives the thumbnails it receives.
 */
public final class PageFileCache {
	private static PageFileCache instance = null;

	private final File directory;

	private PageFileCache(File cacheDir) {
		directory = new File(cacheDir, "cache");
	}

	public static synchronized PageFileCache getInstance(File cacheDir) {
		// A different cacheDir replaces the single instance. A caller holding the old one keeps
		// using the old folder.
		if (instance == null || !instance.directory.equals(new File(cacheDir, "cache")))
			instance = new PageFileCache(cacheDir);
		return instance;
	}

	private File fileOf(int pageIndex) {
		return new File(directory, pageIndex + ".thumb");
	}

	public boolean hasPage(int pageIndex) {
		return fileOf(pageIndex).isFile();
	}

	/**
	 * Returns null when the page has no readable thumbnail.
	 */
	public Bitmap get(int pageIndex) {
		// Not synchronized with put, so a read during a write may see a partly written file.
		return BitmapFactory.decodeFile(fileOf(pageIndex).getAbsolutePath());
	}

	public synchronized void put(int pageIndex, Bitmap bitmap) {
		File file = fileOf(pageIndex);
		FileOutputStream out = null;
		try {
			// Creates the folder on the first write.
			directory.mkdirs();
			out = new FileOutputStream(file);
			// PNG is lossless and ignores the quality value.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Throwable t) {
			// A failed write deletes the partial file, so hasPage does not report it.
			file.delete();
		} finally {
			try { if (out != null) out.close(); } catch (Throwable t) {}
		}
	}

	public void remove(int pageIndex) {
		fileOf(pageIndex).delete();
	}
}
