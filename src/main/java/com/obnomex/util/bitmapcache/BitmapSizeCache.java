package com.obnomex.util.bitmapcache;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public final class BitmapSizeCache extends LruCache<String, BitmapLoader> {

	public BitmapSizeCache(int maxSizeBytes) {
		super(20*1024*1024);
	}
	
	@Override
	protected final int sizeOf(final String key, final BitmapLoader value) {
		int r = 0;
		final Bitmap b = value.getBitmap(); 
		if (b != null) {		
			r = b.getWidth() * b.getHeight() * 4;
		}
		return r;
	}
}
