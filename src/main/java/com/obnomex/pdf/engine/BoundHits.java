package com.obnomex.pdf.engine;

/**
 * A helper designed to remember which bounds were hit.
 */
final class BoundHits 
{
	boolean left;
	boolean top;
	boolean right;
	boolean bottom;
	final PdfView view;
	
	BoundHits(PdfView aView)
	{
		view = aView;
		left = top = right = bottom = false;
	}

	@Override
	public final String toString() 
	{
		return "BoundHits [left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom + "]";
	}
}
