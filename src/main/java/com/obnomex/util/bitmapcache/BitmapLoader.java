/*
 * Runnable base whose subclasses set a protected bitmap that readers fetch under the loader's
 * lock.
 */
package com.obnomex.util.bitmapcache;

import android.graphics.Bitmap;

public abstract class BitmapLoader implements Runnable {
	protected Bitmap mBitmap;
	protected int mVersion = 0;

	public final synchronized Bitmap getBitmap() {
		return mBitmap;
	}
}
