package com.obnomex.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.lang.ref.WeakReference;

/**
 * Common state of a page tile: the page, its size, the area covered on the page, the bitmap and the
 * listener that waits for it.
 */
public class TileBase {
	protected int mPageIndex;
	protected int mPageWidth;
	protected int mPageHeight;
	protected Rect tileRect = new Rect();		// area of the page covered by the tile
	protected Rect bitmapRect = new Rect();		// area of the bitmap that holds it
	protected Bitmap bitmap;
	protected boolean isThumb;
	/**
	 * The listener is held weakly so a pending tile doesn't keep it alive; get() may return null
	 * once the listener is gone.
	 */
	protected WeakReference<BitmapLoadListener> mBitmapLoadListener;

	protected TileBase(int pageIndex, BitmapLoadListener listener, boolean isThumb) {
		this.mPageIndex = pageIndex;
		this.isThumb = isThumb;
		this.mBitmapLoadListener = new WeakReference<BitmapLoadListener>(listener);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public int getPageIndex() {
		return mPageIndex;
	}

	/**
	 * The area of the page this tile covers.
	 */
	public Rect getPageRect() {
		// This returns the tile's own Rect, not a copy, so changing it changes the tile.
		return tileRect;
	}

	/**
	 * The area of the bitmap that holds the tile.
	 */
	public Rect getBounds() {
		return bitmapRect;
	}

	public boolean isRecycled() {
		// A tile with no bitmap yet counts as recycled, so callers treat both cases alike: there
		// is nothing to draw.
		return bitmap == null || bitmap.isRecycled();
	}
}
