package com.obnomex.pdf.engine;

import android.graphics.Bitmap;

import com.obnomex.pdf.PdfReaderActivity;

/**
 * Renders tiles of the open document through the page source of each page: the document itself,
 * or for a split document the page's own file.
 */
public final class RenderCore {
	/**
	 * There is one renderer for the app. It keeps no state; every call goes to the document open
	 * in PdfReaderActivity.
	 */
	private static final RenderCore instance = new RenderCore();

	public static RenderCore getInstance() {
		return instance;
	}

	/**
	 * Renders the area (x, y, w, h) of the page scaled to pageW x pageH into bmp.
	 */
	public void renderPage(int page, Bitmap bmp, int pageW, int pageH, int x, int y, int w, int h) {
		// The source takes the area first and the scaled page size (pageW, pageH) last, unlike
		// this method.
		PdfReaderActivity.getDocument().getPage(page).getPage().renderTile(page, bmp, x, y, w, h, pageW, pageH);
	}

	/**
	 * Selects the page in its source, so the next render of it takes the fast path.
	 */
	public void touchPage(int page) {
		PdfReaderActivity.getDocument().getPage(page).getPage().setCurrentPage(page);
	}
}
