/*
 * LRU memory cache of bitmap loaders keyed by string, with capacity counted in bytes of decoded
 * pixels.
 */
package com.obnomex.util.bitmapcache;

import java.util.Map;
import java.util.WeakHashMap;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public final class BitmapSizeCache extends LruCache<String, BitmapLoader> {

	private final Map<BitmapLoader, Integer> recordedSizes = new WeakHashMap<BitmapLoader, Integer>();

	public BitmapSizeCache(int maxSizeBytes) {
		super(20*1024*1024);
	}
	
	@Override
	protected final int sizeOf(final String key, final BitmapLoader value) {
		// A loader's size is measured once and then reused from the weak map, so it does not
		// change while the entry is cached; the weak keys let entries disappear once a loader is
		// no longer referenced.
		final Integer recorded = recordedSizes.get(value);
		if (recorded != null) {
			return recorded;
		}
		int r = 0;
		final Bitmap b = value.getBitmap(); 
		if (b != null) {		
			// Four bytes per pixel: a 100x50 bitmap counts as 20000. A loader without a bitmap is
			// recorded as zero.
			r = b.getWidth() * b.getHeight() * 4;
		}
		recordedSizes.put(value, r);
		return r;
	}
}
