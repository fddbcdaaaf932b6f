/*
 * Loads the page map of a split document from PagesMap.json in its directory and creates a
 * PageInfo for each entry, after making the cache subdirectory. The ready-flags array is shared
 * with those PageInfo objects, which fill it in.
 */
package com.obnomex.pdf.engine;

import com.obnomex.util.SizeFormatter;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class PageIndex {
	protected File cacheDir;
	protected File directory;
	protected PageInfo[] pages;
	protected boolean[] readyFlags;
	protected int pageCount = 0;
	protected int lastReadyPage;

	public PageIndex(File directory) throws JSONException {
		super();

		this.directory = directory;
		this.cacheDir = new File(this.directory, "cache/");

		if (!cacheDir.exists())
			cacheDir.mkdir();

		String docName = directory.getName();

		String json = SizeFormatter.readText(new File(directory, "PagesMap.json"));
		JSONObject parse = new JSONObject(json);


		// Entries must be keyed "1" up to the number of keys; a gap in the keys makes
		// getJSONObject throw.
		pageCount = parse.length();

		readyFlags = new boolean[pageCount];
		pages = new PageInfo[pageCount];

		for (int i = 0; i < pageCount; i++) {
			pages[i] = new PageInfo(this, i, docName, parse.getJSONObject(Integer.toString((i + 1))));
		}
	}

	public final int getPageCount() {
		return pageCount;
	}

	public final PageInfo getPage(int index) {
		return pages[index];
	}

	/**
	 * Searches by the page number stored in each entry rather than by position, and returns null
	 * when none matches.
	 */
	public final PageInfo findPage(int pageNumber) {
		for (int i = 0; i < pages.length; i++) {
			if (pages[i].pageNumber == pageNumber)
				return pages[i];
		}

		return null;
	}

	public final boolean[] getReadyFlags() {
		return readyFlags;
	}
}
