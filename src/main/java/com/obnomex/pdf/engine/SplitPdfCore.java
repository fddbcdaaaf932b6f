package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.SparseArray;

import com.obnomex.pdf.engine.search.SearchHandle;
import com.obnomex.pdf.engine.search.SearchListener;

import java.io.File;

/**
 * Page source for a document that is split into one PDF file per page.
 * Opened sub-documents are kept in a cache of at most 4 PDFCore instances.
 */
public final class SplitPdfCore implements PageSource {
	private PageView[] pages;
	private PageIndex index;
	private int pageCount;
	private String path;
	private File file;
	private String fileNamePattern;

	private SparseArray<PDFCore> openCores;
	private LruCache<Integer, PDFCore> pageCache;

	// ring buffer of recently requested pages, touched in the cache before each lookup
	private int cursor = 0;
	private int[] recentPages = new int[] {-1,-1,-1};

	private boolean[] enabledPages;

	public SplitPdfCore(File prefix) {
		this.openCores = new SparseArray<PDFCore>();
		this.file = prefix;
		this.path = this.file.getAbsolutePath();
		this.fileNamePattern = file.getName() + ".%d" + ".pdf";
	}

	/**
	 * Page files are numbered from 1: pattern prefix.N.pdf, resolved inside the prefix directory.
	 */
	private synchronized File findPageFile(int pageIndex) {

		if (enabledPages != null) {
			// Indices beyond the enabled array throw.
			if (!enabledPages[pageIndex])
				return null;
		}

		File file = new File(this.file, String.format(fileNamePattern, (pageIndex + 1)));

		if (!file.exists())
			return null;

		return file;
	}

	@Override
	public final SearchHandle startSearch(String query, SearchListener listener) {
		return null;
	}

	@Override
	public final String getPath() {
		return path;
	}

	/**
	 * Set the current page required for the viewer.
	 * Try to cache some additional sub-pages.
	 */
	@Override
	public final void setCurrentPage(int pageIndex) {

		boolean contains = false;

		for (int i = 0; i < recentPages.length; i++) {
			if (recentPages[i] == pageIndex)
				contains = true;
		}

		if (!contains) {
			recentPages[cursor] = pageIndex;
			cursor++;
			cursor %= recentPages.length;
		}
	}

	/**
	 * Not supported here; rendering goes through the PDFCore
	 * returned by {@link #openCore(int)}.
	 */
	@Override
	public final void renderTile(int pageIndex, Bitmap bitmap, int i, int j, int k, int l, int m, int n) {
		throw new IllegalStateException("should not ever get in here..");
	}

	@Override
	public final void setReady(boolean isReady) {
		if (!isReady) {
			pages = null;
			path = null;
			pageCount = -1;
		}
	}

	/**
	 * Restricts which page files may be opened;
	 * each element corresponds to a page index.
	 */
	public final synchronized void setEnabledPages(boolean[] enabledPages) {
		if (this.enabledPages == null)
			this.enabledPages = new boolean[enabledPages.length];

		System.arraycopy(enabledPages, 0, this.enabledPages, 0, enabledPages.length);
	}

	@Override
	public final PageView getPage(int pageIndex) {
		return (pages == null ? null : pages[pageIndex]);
	}

	@Override
	public final boolean open() {
		boolean success = false;

		try {
			index = new PageIndex(file);

			if (index != null) {
				int count = index.getPageCount();

				pageCount = count;
				if (pageCount > 0) {
					pages = new PageView[pageCount];

					for (int i = 0; i < pageCount; i++) {
						PageInfo page = index.getPage(i);
						pages[i] = new PageView(this, i, page.getBox().width(), page.getBox().height());
					}

					// Created only after a successful open; openCore before that fails on a null
					// cache.
					pageCache = new PdfCoreCache(this, 4);
					success = true;
				}
			}

		} catch (Throwable e) {
		}

		return success;
	}

	@Override
	public final int getPageCount() {
		return pageCount;
	}

	/**
	 * Returns the PDFCore of the sub-document for the given page,
	 * opening it if needed. Returns null if the page file is missing,
	 * disabled or cannot be opened.
	 */
	public final synchronized PageSource openCore(int pageIndex) {

		for (int i = 0; i < recentPages.length; i++) {
			pageCache.get(recentPages[i]);
		}

		PDFCore page = pageCache.get(pageIndex);
		if (page == null) {
			page = openCores.get(pageIndex);
			if (page == null) {
				try {
					File pageFile = findPageFile(pageIndex);

					if (pageFile != null) {
						page = new PDFCore(this, pageFile, 16);
						// Cores stay in openCores after eviction, which closes them; they are
						// reopened through open() on the next request.
						openCores.put(pageIndex, page);
					} else {
						return null;
					}
				} catch (Throwable t) {
					page = null;
				}
			}

			if (page != null) {
				pageCache.put(pageIndex, page);
				// A core that fails to open is released and removed from the cache.
				if (!page.open()) {
					page.setReady(false);
					pageCache.remove(pageIndex);
					page = null;
				}
			}
		}

		return page;
	}

	@Override
	public final PageView[] getPages() {
		return pages;
	}

	@Override
	public final File getDirectory() {
		return file;
	}

	@Override
	public final boolean isAvailable() {
		return false;
	}
}
