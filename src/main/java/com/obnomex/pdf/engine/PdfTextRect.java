package com.obnomex.pdf.engine;

import android.graphics.RectF;

/**
 * A piece of page text and the box it covers, in page units of a page of pageWidth x pageHeight.
 */
public final class PdfTextRect extends RectF {
	public final String text;
	public final int textOffset;		// offset of the text within the page text
	/**
	 * To place the box on a view W wide, scale by W / pageWidth. For example, a page 612 wide
	 * drawn 306 wide halves every coordinate.
	 */
	public final float pageWidth;
	public final float pageHeight;

	public PdfTextRect(String text, int textOffset, float pageWidth, float pageHeight, float left, float top, float right, float bottom) {
		super(left, top, right, bottom);
		this.text = text;
		this.textOffset = textOffset;
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;
	}
}
