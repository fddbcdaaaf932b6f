/*
 * LRU memory cache of tiles, budgeted by each tile's byte size; any tile leaving the cache has its
 * bitmap recycled.
 */
package com.obnomex.pdf.engine;

import android.support.v4.util.LruCache;

final class TileCache extends LruCache {
    final TileManager tileManager;

    TileCache(TileManager tileMgr, int size) {
        super(size);
        tileManager = tileMgr;
    }

    @Override
    protected final void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {
        Tile t = (Tile) oldValue;
        // LruCache calls this on eviction, removal and replacement alike, so a replaced tile's
        // bitmap is freed too.
        if (!t.isRecycled())
            t.recycleBitmap();

    }

    @Override
    protected final int sizeOf(Object key, Object value) {
        return ((Tile) value).getByteSize();
    }

}
