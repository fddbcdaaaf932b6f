/*
 * LRU cache of opened sub-document cores, keyed by page index and holding four; a core pushed out
 * by eviction is released natively.
 */
package com.obnomex.pdf.engine;

import android.support.v4.util.LruCache;

final class PdfCoreCache extends LruCache<Integer, PDFCore> {
	final SplitPdfCore owner;

	PdfCoreCache(SplitPdfCore owner, int size) {
		super(4);
		this.owner = owner;
	}

	@Override
	protected final void entryRemoved(boolean evicted, Integer key, PDFCore oldValue, PDFCore newValue) {
		if (evicted)
			oldValue.setReady(false);
	}
}
