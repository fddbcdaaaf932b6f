package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLES10;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.obnomex.R;
import com.obnomex.pdf.BitmapLoadListener;
import com.obnomex.pdf.FileCallback;
import com.obnomex.pdf.PageFileCache;
import com.obnomex.pdf.PdfReaderActivity;

import java.io.File;
import java.util.ArrayList;

//queues, renders and caches page bitmap tiles
public class TileManager {
    public static final String TAG = TileManager.class.getSimpleName();
    /**
     * The queue is kept sorted by descending priority, and new tiles go before the first entry of
     * equal or lower priority.
     */
    protected ArrayList<Tile> tileQueue;        //queue of pending tile requests, ordered by priority
    protected LruCache<Long, Tile> tileLru;    //MAP of tiles in memory
    protected TileRenderThread requestQueue;
    protected TileLoaderThread loader;
    protected File cacheDir;
    protected int maxTileWidth;
    protected int largeTileSize;    //maximum size of a large tile
    protected PageFileCache fileCache;
    protected Tile fallbackTile;
    protected int maxTextureSize;
    protected DisplayMetrics displayMetrics = null;
    protected int[] tileSize = {-1, -1};
    protected int recentIndex = 0;
    private float density;
    protected int tileScale = 4;    //scale for small tiles
    int[] glTexBuffer = new int[1];

    public TileManager(File cacheDir, int maxTileWidth, int largeTileSize) {
        tileQueue = new ArrayList<Tile>();
        Log.i(TAG, "PdfTileManager: " + maxTileWidth + ", " + largeTileSize);

        //largeTileSize must not exceed half of maxTileWidth
        if (largeTileSize > maxTileWidth >> 1) {
            throw new IllegalArgumentException("LargeTileSize too big: " + largeTileSize);
        }

        this.maxTileWidth = maxTileWidth;
        this.largeTileSize = largeTileSize;
        this.cacheDir = cacheDir;
        fileCache = PageFileCache.getInstance(this.cacheDir);

        // The LRU budget is maxTileWidth in the units returned by Tile.getSize.
        tileLru = new TileCache(this, maxTileWidth);
        requestQueue = new TileRenderThread(this);
        loader = new TileLoaderThread(this);
    }

    /*
    Returns a suitable scaling factor for the pdf, in order to avoid producing
    tiles that are too big
     */

    public final float fitScale(float pdfWidth, float pdfHeight, float desiredScale) {
        int largeTileSzie = this.largeTileSize;
        if (pdfWidth > pdfHeight) {
            largeTileSzie = largeTileSzie << 1;
        }
        desiredScale = Math.min((float) Math.sqrt(largeTileSzie * pdfWidth / (tileScale * pdfHeight)) / pdfWidth, desiredScale);
        return desiredScale;
    }

    //kinds: 0 thumb, 1 fit, 2 large, 4 zoomed fit; kind 1 shares its key with kind 4
    protected static Long cacheKey(long page, long res, long width, long height) {
        // Because kind 1 maps to 4, fit and zoomed-fit requests of the same size share one cached
        // tile.
        return ((long) (res == 1 ? 4 : res) << 48) | ((long) (width) << 32) | ((long) (height) << 16) | ((long) page);
    }

    protected static Long fileCacheKey(String absolutePath, long width, long height) {
        // The path hash fills the upper 32 bits, and width and height share the lower 32, so
        // dimensions of 65536 or more overlap.
        return ((long) absolutePath.hashCode() << 32) | ((long) (width) << 16) | ((long) (height));
    }

    //shrinks the size to the tile area limit, then to the maximum tile size
    static Point fitToLimits(TileManager manager, double width, double height, int maxArea) {
        double scaledWidth;
        if (width * height * manager.tileScale > maxArea) {
            scaledWidth = Math.sqrt(maxArea * width / (manager.tileScale * height));
            height = height * scaledWidth / width;
        } else {
            scaledWidth = width;
        }
        if (scaledWidth > height && scaledWidth > manager.getMaxTileSize()) {
            height = height * manager.getMaxTileSize() / scaledWidth;
            scaledWidth = manager.getMaxTileSize();
        }
        if (height > scaledWidth && height > manager.getMaxTileSize()) {
            scaledWidth = scaledWidth * manager.getMaxTileSize() / height;
            height = manager.getMaxTileSize();
        }
        return new Point((int) Math.round(scaledWidth), (int) Math.round(height));
    }

    static PageView pageViewAt(TileManager manager, int pageIndex) {
        return getPageView(pageIndex);
    }

    static boolean exceedsLimits(TileManager manager, int width, int height) {
        // The multiplication is in int and can overflow for very large sizes.
        return width * height * manager.tileScale > manager.largeTileSize || width > manager.getMaxTileSize() || height > manager.getMaxTileSize();
    }

    /**
     * The first successful GL query caches its result in maxTextureSize. Later calls return it
     * without recomputing.
     */
    public final int getMaxTileSize() {
        int kMaxTileSize = 3072;

        if (maxTextureSize > 1)
            return maxTextureSize;

        Display display = PdfReaderActivity.getInstance().getWindowManager().getDefaultDisplay();
        displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
//what is the approximate density of the screen
        density = PdfReaderActivity.getInstance().getResources().getInteger(R.integer.density_scale) * displayMetrics.xdpi;

        int tileSize = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
        // The screen's longer side is taken plus half. A 1920 display gives 2880, which is under
        // 3072 and becomes the limit.
        tileSize += (tileSize >> 1);

        if (tileSize > kMaxTileSize) {
            //screens at least as large as the limit get a little more than their size
            if (kMaxTileSize <= displayMetrics.widthPixels || kMaxTileSize <= displayMetrics.heightPixels) {
                kMaxTileSize = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
                kMaxTileSize += (kMaxTileSize >> 4);
            }
        } else {
            kMaxTileSize = tileSize;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            try {
                GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, glTexBuffer, 0);
                maxTextureSize = glTexBuffer[0];
                Log.i(TAG, "GL_MAX_TEXTURE_SIZE=" + maxTextureSize);
                if (maxTextureSize > 0) {
                    // A GL limit above 2048 is lowered to the screen-derived size. Smaller GL
                    // limits are used as is.
                    if (maxTextureSize > kMaxTileSize && maxTextureSize > 2048) {
                        maxTextureSize = kMaxTileSize;
                    }
                    kMaxTileSize = maxTextureSize;
                }
            } catch (Throwable t) {
                Log.e(TAG, "Failed to get GL_MAX_TEXTURE_SIZE", t);
            }
        }
        return kMaxTileSize;
    }

    private static PageView getPageView(int pageIndex) {
        try {
            PageView[] pages = PdfReaderActivity.getInstance().getDocumentPages();
            return pages[pageIndex];
        } catch (Throwable t) {
            //page not available
        }
        return null;
    }

    /**
     * this method returns null, and queues the request if the tile isn't already in memory
     */
    public final Tile requestThumbTile(int pageIndex, BitmapLoadListener consumer) {
        //this is a thumb request, use the page size
        try {
            //check if in lru first
            PageView pageView = getPageView(pageIndex);
            if (pageView == null)
                return null;
            int width = pageView.isLandscape() ? PdfReaderActivity.getInstance().getTopBarHeight() : PdfReaderActivity.getInstance().getPageGap();
            int height = PdfReaderActivity.getInstance().getBottomBarHeight();
            final Tile tile = tileLru.get(cacheKey(pageIndex, 0, width, height));
            if (consumer != null && tile == null) {
                //response not found in memory cache
                //enqueue new request
                Tile newTile = new Tile(this, 0, pageIndex, width, height, null, true, consumer);
                if (fileCache.hasPage(pageIndex))
                    loader.enqueue(newTile);
                else
                    enqueueTile(newTile);
                // This returns null here, because the tile was not in memory.
                return tile;
            } else
                return tile;
        } catch (Throwable t) {
            Log.e(TAG, "requestThumbTile", t);
        }
        return null;
    }

    /**
     * this method returns null, and queues the request if the tile isn't already in memory
     */
    public final Tile requestLargePageTile(int pageIndex, boolean isRunning, int pdfWidth, int pdfHeight, Rect tileRect, BitmapLoadListener consumer) {
        try {
            final Tile t = tileLru.get(cacheKey(pageIndex, 2, pdfWidth, pdfHeight));
            if (consumer != null && t == null) {
                //response not found in memory cache
                //enqueue new request
                if (isRunning) {
                    touchRecent(pageIndex);        //remember what we've been looking at recently
                }
                CompoundTile newTile = new CompoundTile(this, 2, pageIndex, pdfWidth, pdfHeight, tileRect, false, consumer);
                enqueueTile(newTile);
                return t;
            } else
                return t;
        } catch (Throwable t) {
            Log.e(TAG, "requestLargePageTile", t);
        }
        return null;

    }

    /**
     * this method returns null, and queues the request if the tile isn't already in memory
     */
    public final Tile requestFitPageTile(int pageIndex, boolean isRunning, boolean isZoomed, int pdfWidth, int pdfHeight, BitmapLoadListener consumer) {
        try {
            final Tile t = tileLru.get(cacheKey(pageIndex, isZoomed ? 4 : 1, pdfWidth, pdfHeight));
            if (consumer != null && t == null) {
                //response not found in memory cache
                //enqueue new request
                if (isRunning) {
                    touchRecent(pageIndex);        //remember what we've been looking at recently
                }
                Tile newTile = new Tile(this, isZoomed ? 4 : 1, pageIndex, pdfWidth, pdfHeight, null, false, consumer);
                enqueueTile(newTile);
                return t;
            } else
                return t;
        } catch (Throwable t) {
            Log.e(TAG, "requestFitPageTile", t);
        }
        return null;
    }

    /**
     * Unlike the other request methods, this has no try/catch, so a null bitmapFile throws.
     */
    public final Tile requestFileTile(File bitmapFile, int pageIndex, int width, int height, BitmapLoadListener consumer) {
        //response not found in memory cache
        //enqueue new request
        final Tile t = tileLru.get(fileCacheKey(bitmapFile.getAbsolutePath(), width, height));
        if (consumer != null && t == null) {
            Tile newTile = new Tile(this, 5, pageIndex, width, height, bitmapFile, consumer);
            loader.enqueue(newTile);
            return null;
        } else
            return t;
    }

    protected final boolean isRecentlyUsed(int pageIndex) {
        return tileSize[0] == pageIndex || tileSize[1] == pageIndex;
    }

    //export in background
    public final void requestExport(int pageIndex, int scaledWidth, int scaledHeight, File outputFile,
                                    Bitmap.CompressFormat outputFormat, int outputQuality, FileCallback consumer) {
        // The export is scaled down with the same area rule as fitToLimits, but without the
        // per-side cap.
        if ((scaledWidth * scaledHeight) * tileScale > largeTileSize) {
            double width = scaledWidth;
            double height = scaledHeight;
            double newWidth = scaledWidth;
            double newHeight = scaledHeight;
            if (width * height * tileScale > largeTileSize) {
                newWidth = Math.sqrt(largeTileSize * width / (tileScale * height));
                newHeight = height * newWidth / width;
            }
            scaledWidth = (int) Math.round(newWidth);
            scaledHeight = (int) Math.round(newHeight);
        }
        final Tile newTile = new Tile(this, 3, pageIndex, scaledWidth, scaledHeight, outputFile, outputFormat, outputQuality, consumer);
        enqueueTile(newTile);
    }


    /**
     * This remembers the two most recently viewed pages in tileSize, alternating slots, so that
     * isRecentlyUsed can favour them.
     */
    private void touchRecent(int accessIndex) {
        if (tileSize[0] == accessIndex || tileSize[1] == accessIndex)
            return;
        tileSize[recentIndex] = accessIndex;
        //toggle between the two slots
        recentIndex ^= 1;
    }

    //add a thumbnail request for every page
    public final synchronized void requestThumbsForAllPages() {
        int landscapeWidth = PdfReaderActivity.getInstance().getTopBarHeight();
        int portraitWidth = PdfReaderActivity.getInstance().getPageGap();
        int height = PdfReaderActivity.getInstance().getBottomBarHeight();
        for (int i = 0; i < PdfReaderActivity.getInstance().getDocumentPages().length; i++) {
            int width = getPageView(i).isLandscape() ? landscapeWidth : portraitWidth;
            Tile tmpTile = new Tile(this, 0, i, width, height, null, true, null);
            tileQueue.add(tmpTile);
        }
        requestQueue.wake();
    }

    /**
     * Clearing ready keeps the tile from being drawn as current until it is re-rendered.
     */
    public final void submitTile(Tile tile) {
        //reset the ready flag
        tile.ready = false;
        enqueueTile(tile);
        requestQueue.wake();
    }

    /**
     * Any queued tile with the same cache key is replaced, so the newest request wins.
     */
    protected final synchronized void enqueueTile(Tile tile) {
        for (int i = 0; i < tileQueue.size(); i++) {
            final Tile t = tileQueue.get(i);
            if (t.getCacheKey().equals(tile.getCacheKey())) {
                //tile already in queue
                tileQueue.remove(i);
                break;
            }
        }
        //tile is not in the queue, it has been removed if found
        for (int i = 0; i < tileQueue.size(); i++) {
            final Tile t = tileQueue.get(i);
            if (tile.getPriority() >= t.getPriority()) {
                //add before this item with lower priority
                tileQueue.add(i, tile);
                requestQueue.wake();
                return;
            }
        }
        //didnt add yet, add to end of list
        tileQueue.add(tile);
        requestQueue.wake();
    }

    protected final synchronized Tile pollTile() {
        if (tileQueue.isEmpty())
            return null;
//no check for outdated requests
        return tileQueue.remove(0);
    }


}
