/*
 * Builds an image cache with a 20 MB byte-counted memory cache, the given directory, and separate
 * growable thread pools for downloads and decodes.
 */
package com.obnomex.util.bitmapcache;

import java.io.File;
import java.util.concurrent.Executors;

public final class ImageCacheFactory {

	public static ImageCache create(final File directory) {
		final ImageCache ic = new ImageCache();
		ic.memoryCache = new BitmapSizeCache(20*1024*1024);
		ic.directory = directory;
		
		ic.downloadExecutor = Executors.newCachedThreadPool();
		ic.decodeExecutor = Executors.newCachedThreadPool();
		return ic;
	}
}
