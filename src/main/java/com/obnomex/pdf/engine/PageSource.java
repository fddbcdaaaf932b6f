/*
 * Common contract for page providers, which also serve search: open loads the pages,
 * setCurrentPage selects a page before tiles are rendered, and setReady(false) releases the
 * document.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;

import com.obnomex.pdf.engine.search.SearchProvider;

import java.io.File;

public interface PageSource extends SearchProvider {

	public String getPath();

	public void setCurrentPage(int pageIndex);

	public void renderTile(int pageIndex, Bitmap bitmap, int offsetX,
						   int offsetY, int patchW, int patchH, int pdfBoxW, int pdfBoxH);

	public void setReady(boolean isReady);

	public PageView getPage(int pageIndex);

	public boolean open();

	public int getPageCount();

	public PageView[] getPages();

	File getDirectory();

}
