/*
 * Process-wide holder for an image cache built by the factory: a memory cache, a cache directory
 * and two thread pools, one for downloading and one for decoding.
 */
package com.obnomex.util.bitmapcache;

import android.content.Context;
import android.support.v4.util.LruCache;

import java.io.File;
import java.util.concurrent.ExecutorService;

public final class ImageCache {

	protected static ImageCache instance = null;

	protected static ImageCacheFactory factory = new ImageCacheFactory();
	
	public static void init(final Context context, final File cacheDir) {	
		// Only the first call builds the instance; later calls keep it, even when given a
		// different directory.
		if (instance == null) {
			instance = ImageCacheFactory.create(cacheDir);			
		}
	}
	
	protected LruCache<String, BitmapLoader> memoryCache;
	protected File directory;
	protected ExecutorService downloadExecutor;
	protected ExecutorService decodeExecutor;
}
