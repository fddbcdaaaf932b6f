/*
 * Wraps the native "pdf" library for one PDF file: either a standalone document or a sub-document
 * owned by a SplitPdfCore. open gets the page count from the native side and builds a PageView for
 * each page from the native page sizes. setCurrentPage selects a page natively, and renderTile
 * uses the selected-page path when asked for that same page. When there is a parent, calls are
 * redirected to native page 0 and the index is passed up to the parent.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;

import com.obnomex.pdf.engine.search.SearchHandle;
import com.obnomex.pdf.engine.search.SearchListener;

import java.io.File;

public class PDFCore implements PageSource {
	private PageView[] pages;
	private int pageCount;
	private long handle;
	private String path;
	private int selectedPage = -1;
	private int cacheSize = 16;

	private File directory, file;
	private String name;
	private SplitPdfCore parent = null;

	static {
		// The library must be loaded before any native method is called, including the static
		// pixel-cache setup on the next line.
		System.loadLibrary("pdf");
		pixelCacheReady = setupPixelCache(4 * 16);
		lastDocId = -1;
	}

	public PDFCore(String path, int cacheSize) {
		this.path = path;
		this.file = new File(this.path);
		this.directory = file.getParentFile();
		this.name = this.directory.getName();

		// Keeps the part before the first dot unless the dot is the first character; a directory
		// named "123.x" gives "123", which is then parsed as the document id.
		if (this.name.indexOf('.') > 0) {
			this.name = this.name.substring(0, this.name.indexOf('.'));
		}

		try {
			lastDocId = Integer.parseInt(this.name);
		} catch (Throwable e) {
		}

		this.name += ".pdf";
		this.cacheSize = cacheSize;
	}

	public PDFCore(SplitPdfCore parent, File file, int cacheSize) {
		this.file = file;
		this.path = this.file.getAbsolutePath();
		this.directory = this.file.getParentFile();
		this.name = directory.getName() + ".pdf";
		this.cacheSize = 16;
		this.parent = parent;
	}

	@Override
	public final String getPath() {
		return this.path;
	}

	@Override
	public final SearchHandle startSearch(String query, SearchListener listener) {
		return null;
	}

	private native void selectPage(int index);

	@Override
	public final synchronized void setCurrentPage(int pageIndex) {

		if (hasParent()) {
			parent.setCurrentPage(pageIndex);
			// The parent records the real index, while this sub-document is addressed at page 0.
			pageIndex = 0;
		}

		if (selectedPage != pageIndex) {
			selectPage(pageIndex);
			selectedPage = pageIndex;
		}
	}

	private native boolean renderPage(int index, Bitmap bitmap, int x, int y, int pageW, int pageH,
									  int maxW, int maxH);

	private native boolean renderSelectedPage(Bitmap bitmap, int x, int y, int pageW, int pageH,
											  int maxW, int maxH);

	@Override
	public final synchronized void renderTile(int pageIndex, Bitmap bitmap, int offsetX,
											  int offsetY, int patchW, int patchH, int pdfBoxW, int pdfBoxH) {

		if (hasParent()) {
			pageIndex = 0;
		}

		// Uses the native selected page when it matches; any other page is rendered by its index.
		if (pageIndex == selectedPage)
			renderSelectedPage(bitmap, offsetX, offsetY, patchW, patchH, pdfBoxW, pdfBoxH);
		else
			renderPage(pageIndex, bitmap, offsetX, offsetY, patchW, patchH, pdfBoxW, pdfBoxH);
	}

	private boolean hasParent() {
		return parent != null;
	}

	private static boolean pixelCacheReady;
	private static native boolean setupPixelCache(int size);

	private native int openFile(String filename, int cacheSize);

	private native void releaseFile();

	private native int getPageWidth(int index);

	private native int getPageHeight(int index);


	public static int lastDocId;

	@Override
	public final synchronized void setReady(boolean value) {
		// Passing true does nothing. After false, getPage returns null and open must be called
		// again before rendering.
		if (!value) {
			releaseFile();

			pages = null;
			pageCount = -1;
			selectedPage = -1;
		}
	}

	@Override
	public final PageView getPage(int index) {
		return (pages == null ? null : pages[index]);
	}

	@Override
	public final synchronized boolean open() {
		boolean success = false;

		try {
			pageCount = openFile(path, cacheSize);

			// A count of zero or less, or any exception thrown during opening, makes open return
			// false.
			if (pageCount > 0) {
				pages = new PageView[pageCount];
				for (int i = 0; i < pageCount; i++) {
					pages[i] = new PageView(this, i, getPageWidth(i), getPageHeight(i));
				}
				success = true;
			}

		} catch (Throwable e) {
		}

		return success;
	}

	@Override
	public final int getPageCount() {
		return pageCount;
	}

	@Override
	public final PageView[] getPages() {
		return pages;
	}

	@Override
	public final boolean isAvailable() {
		return false;
	}

	@Override
	public final File getDirectory() {
		return directory;
	}
}
