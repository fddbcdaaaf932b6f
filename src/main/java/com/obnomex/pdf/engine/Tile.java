package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import com.obnomex.pdf.BitmapLoadListener;
import com.obnomex.pdf.FileCallback;
import com.obnomex.pdf.TileBase;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

/**
 * A tile of a page that is rendered into a bitmap, loaded from the thumb cache or from a file,
 * or rendered and written to a file.  It may be drawn onto a canvas once it is ready.
 */
public class  Tile extends TileBase
{
	final TileManager owner;
	
	/**
	 * A page tile that can also render to or load from a file; the constructor used decides the
	 * priority and cache key.
	 */
	Rect pageRect = new Rect();
	Rect dirtyRect = new Rect();
	
	protected int compressQuality = 80;		// Quality passed to the bitmap compression when writing to file
	protected int priority = 0;
	protected boolean ready = false;		// There is a bitmap for this tile

	protected WeakReference<FileCallback> listener;		// Notified once the tile has been written to file
	protected Bitmap.CompressFormat format;
	protected File file;
	
	protected Long cacheKey;
	
	/**
	 * Construct a tile at the given page size.
	 * (Drawing will only be possible after rendering takes place.)
	 * @param manager owning manager
	 * @param aPriority render priority
	 * @param aPageIndex page
	 * @param pageWidth Width to generate
	 * @param pageHeight Height to generate
	 * @param tileRect unused
	 * @param isThumb whether this is a thumb
	 * @param bLoadListener Attached listener
	 */
	protected Tile(TileManager manager, int aPriority, int aPageIndex, int pageWidth, int pageHeight, Rect tileRect, boolean isThumb, BitmapLoadListener bLoadListener)
	{
		super(aPageIndex, bLoadListener, isThumb);
		owner = manager;
		
		priority = aPriority;
		mPageWidth = pageWidth;
		mPageHeight = pageHeight;
		if (TileManager.exceedsLimits(owner, pageWidth, pageHeight))
		{
			// Oversized pages are rendered at a reduced size from computeCompoundSize within the
			// largeTileSize budget.
			Point compoundSize = TileManager.fitToLimits(owner, pageWidth, pageHeight, owner.largeTileSize);
			mPageWidth = compoundSize.x;
			mPageHeight = compoundSize.y;
			this.tileRect.set(0, 0, compoundSize.x, compoundSize.y);
		}
		else
			this.tileRect.set(0, 0, mPageWidth, mPageHeight);				
		cacheKey = TileManager.cacheKey(aPageIndex, aPriority, pageWidth, pageHeight);
	}
	
	/**
	 * Construct a tile that is rendered and written to a file.
	 * @param mgr owning manager
	 * @param aPriority unused
	 * @param aPageIndex page
	 * @param pageWidth Width to generate
	 * @param pageHeight Height to generate
	 * @param f target file
	 * @param fmt compression format
	 * @param compQt compression quality
	 * @param cb notified once the file is written
	 */
	protected Tile(TileManager mgr, int aPriority, int aPageIndex, int pageWidth, int pageHeight, File f, Bitmap.CompressFormat fmt, int compQt, FileCallback cb)
	{
		super(aPageIndex, null, true);
		owner = mgr;
		listener = new WeakReference<FileCallback>(cb);
		file = f;
		format = fmt;
		compressQuality = compQt;
		this.mPageWidth = pageWidth;
		this.mPageHeight = pageHeight;
		this.tileRect.set(0, 0, mPageWidth, mPageHeight);
		// Priority 3 marks a render to file; render checks file rather than priority to choose
		// that path.
		priority = 3;
		cacheKey = TileManager.cacheKey(aPageIndex, 3L, pageWidth, pageHeight);
	}

	
	/**
	 * Construct a tile that is loaded from a file.
	 * @param mgr owning manager
	 * @param aPriority unused
	 * @param aPageIndex page
	 * @param pageWidth Width
	 * @param pageHeight Height
	 * @param f source file
	 * @param bLoadListener Attached listener
	 */
	protected Tile(TileManager mgr, int aPriority, int aPageIndex, int pageWidth, int pageHeight, File f, BitmapLoadListener bLoadListener)
	{
		super(aPageIndex, bLoadListener, true);
		owner = mgr;
		this.mPageWidth = pageWidth;
		this.mPageHeight = pageHeight;
		// Priority 5 is what the loader thread uses to pick loadFromFile over loadFromCache.
		priority = 5;
		cacheKey = TileManager.fileCacheKey(f.getAbsolutePath(), pageWidth,  pageHeight);
		file = f;
	}
	
	protected Tile(TileManager mgr, int aPageIndex,  BitmapLoadListener bLoadListener, boolean isThumb)
	{
		super(aPageIndex, bLoadListener, isThumb);
		owner = mgr;
	}
	
	/**
	 * Render the BITMAP associated with this tile and write it to the FILE assigned.
	 * @return TRUE if the bitmap was compressed into the file
	 */
	private boolean renderToFile()
	{
		FileOutputStream out = null;
		try
		{
			if (!allocateBitmap())
				return false;						// Tile aborted.  No drawing is possible
			
			RenderCore.getInstance().renderPage(mPageIndex, bitmap, mPageWidth, mPageHeight, tileRect.left, tileRect.top, tileRect.width(), tileRect.height());
			bitmapRect.set(0, 0, tileRect.width(), tileRect.height());

			// The file is written only after the page has been rendered into the bitmap; the
			// callback is notified even if compress returned false.
			out = new FileOutputStream(file);
			boolean rval = bitmap.compress(format, compressQuality, out);
			FileCallback cb = listener.get();
			if (cb != null)
				cb.onFileDone(file);
			// The bitmap is dropped once written, so a file tile never stays ready for drawing.
			recycleBitmap();
			return rval;
		}
		catch (Throwable t)
		{
		}
		finally
		{
			try { out.close(); } catch (Throwable t) {};// always attempt to close
		}
		return false;
	}
	
	
	@Override
	public final Bitmap getBitmap()
	{
		return ready ? super.getBitmap() : null;
	}
	
	/**
	 * Update the tile so that it will cover the given rect, kept within the page bounds.
	 * This is not synchronized, and the TileManager that works on it must synchronize
	 * 
	 * @param rect the new page location for the tile (on the BIG page)  
	 */
	public void clampToPage(Rect rect)
	{	
		ready = false;				// UnReady any prior image 
		// Centre on the requested rect, then shift back inside the page; a tile larger than the
		// page ends up aligned to the right or bottom edge.
		tileRect.offset(rect.centerX() - tileRect.centerX(), rect.centerY() - tileRect.centerY());

		if (tileRect.left < 0)					// Apply borders as required (prevent negative etc)
			tileRect.offset(-tileRect.left, 0);
		if (tileRect.right > mPageWidth)
			tileRect.offset(mPageWidth - tileRect.right, 0);
		if (tileRect.top < 0)									
			tileRect.offset(0, -tileRect.top);
		if (tileRect.bottom > mPageHeight)
			tileRect.offset(0, mPageHeight - tileRect.bottom);
	}
	
	/**
	 * Draw this tile at the specified location on the provided canvas.  The bitmapRect
	 * defines the area of the bitmap that is drawn.
	 * 
	 * NO CLIPPING OR OFFSETS APPLIED TO HERE.  JUST DRAW AT SPOT!!!
	 * This allows the caller to manage the screen state by of clip and translate prior to calling it.
	 *   
	 * @param c Attached Canvas for drawing this tile
	 * @param aScreenPosition Rect where to place this tile.  If this is not exactly size of bitmap then this means ZOOM
	 * @param aPaint Any paint to be applied during the draw operation.  NULL will draw it with DEFAULT.
	 * 
	 * @return TRUE if a tile was drawn.  FALSE means the tile was not drawn or is not ready.
	 */
	public boolean drawTile(Canvas c, Rect aScreenPosition, Paint aPaint)
	{
		if (getBitmap() == null)
			return false;				// Cant draw anything without bitmap

		c.drawBitmap(getBitmap(), bitmapRect, aScreenPosition, aPaint);

		return true;
	}

	protected int getByteSize()
	{
		if (bitmap != null)
			return bitmap.getWidth() * bitmap.getHeight() * owner.tileScale;
		// Without a bitmap, assumes 4 bytes per pixel instead of tileScale.
		return tileRect == null ? 0 : tileRect.width() * tileRect.height() * 4;
	}
	
	/**
	 * Perform the actual rendering of the bitmap associated with this tile.
	 */
	protected synchronized boolean render()
	{
		if (file != null)
			return renderToFile();
		
		// Do this every time to make sure that any REUSED tile is not marked READY
		ready = false;

		try
		{	
			// A non thumb tile whose listener is gone is skipped, yet still reported as success.
			if (mBitmapLoadListener.get() == null && isThumb == false)
				return true;										// Nothing to do without a listener unless this is a thumb
			
			if (isThumb && owner.fileCache.hasPage(mPageIndex))		// Verify if the thumb is in the cache
			{
				if (mBitmapLoadListener.get() == null)
					return true;								// A thumb must have a LOADER attached
				else
					bitmap = owner.fileCache.get(mPageIndex);
				
				// A cached thumb is used only at the exact requested size; a mismatch is evicted
				// and rendered again.
				if (bitmap != null &&  bitmap.getWidth() == mPageWidth && bitmap.getHeight() == mPageHeight)
				{
					ready = true;															// Return this to caller
					
					bitmapRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
					BitmapLoadListener listener = mBitmapLoadListener.get(); 
					if (tileRect.width() == mPageWidth && tileRect.height() == mPageHeight)
						;
					listener.onBitmapLoaded(this);
					owner.tileLru.put(cacheKey, this);
					return true;
				}
				else if (bitmap != null)
				{
					owner.fileCache.remove(mPageIndex);
					bitmap.recycle();
					bitmap = null;
				}
			}
			
			if (mBitmapLoadListener.get() != null)
			{
				owner.fallbackTile = this;
				owner.tileLru.put(cacheKey, this);
			}
			
			if (!allocateBitmap())
				return false;						// Tile aborted.  No drawing is possible
			
			if (owner.isRecentlyUsed(mPageIndex))
				RenderCore.getInstance().touchPage(mPageIndex);		// Register the requested page as recently used
			
			RenderCore.getInstance().renderPage(mPageIndex, bitmap, mPageWidth, mPageHeight, tileRect.left, tileRect.top, tileRect.width(), tileRect.height());
			bitmapRect.set(0, 0, tileRect.width(), tileRect.height());

			ready = true;
			
			if (mBitmapLoadListener.get() != null)
			{
				BitmapLoadListener listener = mBitmapLoadListener.get(); 
				if (tileRect.width() == mPageWidth && tileRect.height() == mPageHeight)
					;
				listener.onBitmapLoaded(this);
			}

			if (isThumb)
			{
				// The thumb cache keeps the bitmap; without a listener no one holds the tile, so
				// it releases its own reference.
				owner.fileCache.put(mPageIndex, bitmap);
				if (mBitmapLoadListener.get() == null)
					recycleBitmap();					// WE have to recycle this manually because it was added to the thumb cache
			}
		}
		catch (Throwable t)
		{
			// A failed tile is removed from the LRU so it is not served as rendered.
			owner.tileLru.remove(cacheKey);
			return false;
		}
		return true;
	}
	
	/**
	 * Allocate a bitmap of the size of the tile unless a usable one is already present.
	 */
	protected boolean allocateBitmap()
	{
		// A bitmap is reused only when it is still live and exactly the tile size.
		if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() != tileRect.width() || bitmap.getHeight() != tileRect.height())
		{
			try	
			{
				bitmap = Bitmap.createBitmap(tileRect.width(), tileRect.height(), Bitmap.Config.ARGB_8888);
				if (bitmap == null)
					return false;				// Tile aborted.  No drawing is possible
			}
			catch (OutOfMemoryError e)
			{
				Log.e(TileManager.TAG, "NO MEMORY FOR TILE: [" + mPageIndex + "," + tileRect.width() + "," + tileRect.height() + "]");
				return false;
			}
		}
		return true;
	}
	
	protected synchronized void recycleBitmap()
	{
		ready = false;
		if (bitmap != null)
			bitmap.recycle();
		bitmap = null;
	}
	
	/**
	 * Get the render prio of tile.
	 * @return PRIO
	 */
	public final int getPriority()
	{
		return priority;
	}
	
	/**
	 * Get the ready flag indicating whether this tile has content
	 * @return TRUE if this tile has been rendered
	 */
	public final boolean isReady()
	{
		return ready;
	}
	
	
	protected final Long getCacheKey()
	{
		return cacheKey;
	}
	
	
	
	/**
	 * Used by the loader thread to load a tile if it exists in the cache
	 * @return TRUE if the tile was loaded from cache
	 */
	protected final boolean loadFromCache()
	{
		if (isThumb && owner.fileCache.hasPage(mPageIndex))
		{
			bitmap = owner.fileCache.get(mPageIndex);
			if (bitmap != null)
			{
				if (bitmap.getWidth() == mPageWidth && bitmap.getHeight() == mPageHeight)
				{
					bitmapRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
					ready = true;
					
					BitmapLoadListener listener = mBitmapLoadListener.get();
					if (listener != null)
					{
						owner.tileLru.put(cacheKey, this);
						if (tileRect.width() == mPageWidth && tileRect.height() == mPageHeight)
							;
						listener.onBitmapLoaded(this);
					}
					return true;
				}
				else
				{
					// A thumb of another size is still accepted when no core is open or it is a
					// SplitPdfCore; otherwise it is recycled and the tile goes to rendering.
					PageSource core = TileManager.pageViewAt(owner, mPageIndex).getPage();
					if (core == null || core instanceof SplitPdfCore)
					{
						bitmapRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
						ready = true;
						
						BitmapLoadListener listener = mBitmapLoadListener.get();
						if (listener != null)
						{
							owner.tileLru.put(cacheKey, this);
							listener.onBitmapLoaded(this);
						}
						return true;
					}
					else
					{
						bitmap.recycle();
						ready = false;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Used by the loader thread to load a tile from file source.
	 * @return TRUE if the tile was loaded 
	 */
	protected final boolean loadFromFile()
	{
		bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		if (bitmap != null)
		{
			bitmapRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
			ready = true;

			BitmapLoadListener listener = mBitmapLoadListener.get();
			if (listener != null)
			{
				owner.tileLru.put(cacheKey, this);
				listener.onBitmapLoaded(this);
			}
			return true;
		}
		else
		{
			// Reached only when decoding returned null; no bitmap is held and the tile is not
			// ready.
			recycleBitmap();
			ready = false;
		}
		return false;
	}
	@Override
	public String toString()
	{
		return "Tile [mPrio=" + priority + ", mIsThumb=" + isThumb + ", mRawPageIdx=" + mPageIndex + ", mPageWidth=" + mPageWidth + ", mPageHeight=" + mPageHeight + "]";
	}
}
