package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.obnomex.pdf.BitmapLoadListener;

import java.util.ArrayList;

/**
 * Page tiled into a grid of pieces of at most 512 pixels per side; grid fields stay null when the
 * page needs no compound and every method then falls back to the plain tile.
 */
public final class CompoundTile extends Tile
{
	protected Rect srcRect = new Rect();		// Reused source rect for drawing the tile bitmaps, avoids allocations while drawing
	protected RectF	bounds = new RectF();
	
	protected Rect[][] tileRects;				// Matrix representing all potential tiles covering this page
	protected boolean[][] tileVisible;			// Matrix representing which tiles need a bitmap
	protected Bitmap[][] tileBitmaps;				// Bitmaps of the tiles, reused where the sizes match
	protected int totalBytes = 0;
	
	final TileManager owner;
	
	protected CompoundTile(TileManager manager, int priority, int aPageIndex, int pageWidth, int pageHeight, Rect rect, boolean isThumb, BitmapLoadListener bLoadListener)
	{
		super(manager, aPageIndex, bLoadListener, false);
		owner = manager;
		this.priority = 2;
		mPageWidth = pageWidth;
		mPageHeight = pageHeight;
		if (TileManager.exceedsLimits(owner, pageWidth, pageHeight))
		{
			// Ceiling division, e.g. a width of 1300 gives 1300 / 512 = 2 plus 1 for the
			// remainder, so 3 columns.
			int compoundWidth = pageWidth / 512 + ((pageWidth % 512) > 0 ? 1 : 0);	// Number of tiles on the horizontal
			int compoundHeight = pageHeight / 512 + ((pageHeight % 512) > 0 ? 1 : 0);	// Number of tiles on the vertical
		
			// Compute dimensions of tile maps ( not all will be active at the same time, they are dynamically managed)
			tileRects = new Rect[compoundHeight][compoundWidth];
			tileVisible = new boolean[compoundHeight][compoundWidth];
			tileBitmaps = new Bitmap[compoundHeight][compoundWidth];
	
			// Even split per column, e.g. 1300 / 3 = 433; the last column absorbs the rounding.
			int averageWidth = pageWidth / compoundWidth;
			int averageHeight = pageHeight / compoundHeight;
	
			// With 1300 over 3 columns: 1300 - 433 * 2 = 434 for the right most tile, so the
			// columns sum exactly to the page width.
			int extraRight = mPageWidth - averageWidth * (compoundWidth - 1);
			int extraBottom = mPageHeight - averageHeight * (compoundHeight - 1);
	
			for (int h = 0; h < compoundHeight; h++)
				for (int w = 0; w < compoundWidth; w++)
				{
					Rect tileRect = new Rect(averageWidth * w, averageHeight * h, averageWidth * w + averageWidth, averageHeight * h + averageHeight);
					if (w == compoundWidth - 1)
						tileRect.right = tileRect.left + extraRight;		// The right most tile takes the remaining width
					if (h == compoundHeight - 1)
						tileRect.bottom = tileRect.top + extraBottom;	// The bottom most tile takes the remaining height
					tileRects[h][w] = tileRect;
					// Sum over the whole grid, used to cap getByteSize; counts every tile whether
					// or not it ever gets a bitmap.
					totalBytes += tileRect.width() * tileRect.height() * owner.tileScale;
				}
		}
		clampToPage(rect);
		// Priority 2 is fixed in both the field and the key, so compound tiles of one page and
		// size share one cache entry.
		cacheKey = TileManager.cacheKey(aPageIndex, 2L, pageWidth, pageHeight);
	}
	
	/**
	 * Update the tile so that it will cover the given rect.
	 * 
	 * @param rect the new page location for the tile (on the BIG page)  
	 */
	@Override
	public final void clampToPage(Rect rect)
	{	
		if (tileRects != null)
		{
			ready = false;						// UnReady any prior image
			// Byte budget; tiles touching the rect are charged first, then the loop below spends
			// what remains on neighbours.
			int freeSpace = mPageWidth > mPageHeight ? owner.largeTileSize << 1 : owner.largeTileSize;	// Bytes allowed for this compound tile.  Landscape pages are given twice as much
			int right = this.tileRects[0].length - 1;
			int bottom = this.tileRects.length - 1;
			int left = 0;
			int top = 0;
			// Sentinels so the first intersecting tile always sets the range; when nothing
			// intersects, the range stays at the whole grid from corner 0,0 to the last row and
			// column.
			int minTop = Integer.MAX_VALUE;
			int minLeft = Integer.MAX_VALUE;
			int maxTop = Integer.MIN_VALUE;
			int maxLeft = Integer.MIN_VALUE;
			for (int h = 0; h < tileRects.length; h++)
				for (int w = 0; w < tileRects[h].length; w++)
				{
					Rect tileRect = tileRects[h][w];
					if (Rect.intersects(tileRect, rect))
					{
						tileVisible[h][w] = true;
						freeSpace -= tileRect.width() * tileRect.height() * owner.tileScale;
						
						// Track the range of visible tiles
						if (tileRect.left < minLeft)
						{
							left = w;
							minLeft = tileRect.left;
						}
						if (tileRect.top < minTop)
						{
							top = h;
							minTop = tileRect.top;
						}
						if (tileRect.right > maxLeft)
						{
							right = w;
							maxLeft = tileRect.right;
						}
						if (tileRect.bottom > maxTop)
						{
							bottom = h;
							maxTop = tileRect.bottom;
						}
					}
					else
						tileVisible[h][w] = false;
				}
			// Cost of one full 512 by 512 tile; growth stops once less than that remains, so a
			// step may overshoot the budget by up to one row or column.
			int STerm = 512 * 512 * owner.tileScale;
			int ex = 0;
			// Grow the visible range on each side while space remains and a side can still grow
			while (freeSpace > STerm && ex != 0x0F)
			{
				if (bottom < tileRects.length - 1)
				{
					bottom++;
					for (int w = left; w <= right; w++)
					{
						Rect tileRect = tileRects[bottom][w];
						tileVisible[bottom][w] = true;
						freeSpace -= tileRect.width() * tileRect.height() * owner.tileScale;	// Track the number of bytes required to use this tile
					}
				}
				else
					ex |= 0x01;
					
				if (freeSpace < STerm)
					break;
				
				if (top > 0)
				{
					top--;
					for (int w = left; w <= right; w++)
					{
						Rect tileRect = tileRects[top][w];
						tileVisible[top][w] = true;
						freeSpace -= tileRect.width() * tileRect.height() * owner.tileScale;	// Track the number of bytes required to use this tile
					}
				}
				else
					ex |= 0x02;
					
				if (freeSpace < STerm)
					break;
				
				if (right < tileRects[0].length - 1)
				{
					right++;
					for (int h = top; h <= bottom; h++)
					{
						Rect tileRect = tileRects[h][right];
						tileVisible[h][right] = true;
						freeSpace -= tileRect.width() * tileRect.height() * owner.tileScale;	// Track the number of bytes required to use this tile
					}
				}
				else
					ex |= 0x04;
					
				if (freeSpace < STerm)
					break;
				
				if (left > 0)
				{
					left--;
					for (int h = top; h <= bottom; h++)
					{
						Rect tileRect = tileRects[h][left];
						tileVisible[h][left] = true;
						freeSpace -= tileRect.width() * tileRect.height() * owner.tileScale;	// Track the number of bytes required to use this tile
					}
				}
				else
					ex |= 0x08;
			}

			// The tile rect becomes the union of the chosen tile range, from the top left to the
			// bottom right tile.
			tileRect.set(tileRects[top][left].left, tileRects[top][left].top, tileRects[bottom][right].right, tileRects[bottom][right].bottom);

			bitmapRect.set(tileRect);
		}
		else
			super.clampToPage(rect);
	}
	
	/**
	 * Draw the bitmaps of this tile at their page positions on the provided canvas.
	 * 
	 * NO CLIPPING OR OFFSETS APPLIED TO HERE.  JUST DRAW AT SPOT!!!
	 * This allows the caller to manage the screen state by of clip and translate prior to calling it.
	 *   
	 * @param c Attached Canvas for drawing this tile
	 * @param aScreenPosition Rect where to place this tile when it is not compound.
	 * @param aPaint Any paint to be applied during the draw operation.  NULL will draw it with DEFAULT.
	 * 
	 * @return TRUE for a compound tile.  Otherwise the result of the plain tile draw.
	 */
	@Override
	public final boolean drawTile(Canvas c, Rect aScreenPosition, Paint aPaint)
	{
		if (tileRects == null)
			return super.drawTile(c, aScreenPosition, aPaint);
		
		for (int h = 0; h < tileRects.length; h++)
			for (int w = 0; w < tileRects[h].length; w++)
			{
				if (tileBitmaps[h][w] == null)
					continue;
				Rect tileRect = tileRects[h][w];
				srcRect.set(0, 0, tileBitmaps[h][w].getWidth(), tileBitmaps[h][w].getHeight());
				c.drawBitmap(tileBitmaps[h][w], srcRect, tileRect, aPaint);
			}
		return true;
	}

	/**
	 * Reported size never exceeds largeTileSize even if the full grid would be larger.
	 */
	@Override
	protected final int getByteSize()
	{
		return totalBytes > owner.largeTileSize ? owner.largeTileSize : totalBytes;
	}
	
	/**
	 * Perform the actual rendering of the bitmap associated with this tile.
	 */
	@Override
	protected final synchronized boolean render()
	{
		boolean rval = true;
		if (tileRects == null)
			return super.render();	
			
		try
		{	
			// Registered in the LRU before allocation so the manager can find this tile while it
			// renders.
			if (mBitmapLoadListener.get() != null)
			{
				owner.fallbackTile = this;	
				owner.tileLru.put(cacheKey, this);
			}
			
			if (!allocateBitmap())
				return false;						// Tile aborted.  No drawing is possible
			
			if (owner.isRecentlyUsed(mPageIndex))
				RenderCore.getInstance().touchPage(mPageIndex);		// Register the requested page as recently used
			
			// Draw only the allocated space for all compound tiles
			for (int h = 0; h < tileRects.length; h++)
				for (int w = 0; w < tileRects[h].length; w++)
				{
					if (tileBitmaps[h][w] == null)
						continue;
					Rect drawRect = tileRects[h][w];
					RenderCore.getInstance().renderPage(mPageIndex, tileBitmaps[h][w], mPageWidth, mPageHeight, drawRect.left, drawRect.top, drawRect.width(), drawRect.height());	// Have the CORE render the raster at the given size and location in the page
				}

			ready = true;
			// Notify the listener that the tile is ready
			if (mBitmapLoadListener.get() != null)
			{
				BitmapLoadListener listener = mBitmapLoadListener.get(); 
				if (tileRect.width() == mPageWidth && tileRect.height() == mPageHeight)
					;
				listener.onBitmapLoaded(this);
			}
			ready = true;
		}
		catch (Throwable t)
		{
			Log.e(TileManager.TAG, "CompoundTile Render Error", t);
			rval = false;
		}
		return rval;
	}
	
	/**
	 * Reuse bitmaps of matching size for the visible tiles, recycle the rest and allocate
	 * bitmaps for visible tiles that still have none.
	 */
	@Override
	protected final boolean allocateBitmap() 
	{
		if (tileRects == null)
			return super.allocateBitmap();
		
		try	
		{
			// Every existing bitmap is pulled out first so visible cells can take one of matching
			// size regardless of its former cell.
			ArrayList<Bitmap> avail = new ArrayList<Bitmap>();
			for (int h = 0; h < tileBitmaps.length; h++)
				for (int w = 0; w < tileBitmaps[h].length; w++)
					if (tileBitmaps[h][w] != null)
					{
						avail.add(tileBitmaps[h][w]);
						tileBitmaps[h][w] = null;
					}
			if (avail.size() > 0)
			{
				for (int h = 0; h < tileBitmaps.length; h++)
					for (int w = 0; w < tileBitmaps[h].length; w++)
					{
						if (tileVisible[h][w] == false)
							continue;
						
						for (int i = 0; i < avail.size(); i++)
						{
								Bitmap matchBitmap = avail.get(i);
								// Sizes differ only in the last row and column, so most interior
								// tiles find a match.
								if (matchBitmap.getWidth() == tileRects[h][w].width() && matchBitmap.getHeight() == tileRects[h][w].height())
								{
									tileBitmaps[h][w] = matchBitmap;
									avail.remove(i);
									break;
								}
						}
					}
				// Unmatched bitmaps are recycled, so cells that are no longer visible always lose
				// their bitmap.
				for (int i = 0; i < avail.size(); i++)
				{
					avail.get(i).recycle();
				}
				avail.clear();
			}
			
			// Allocate bitmaps for any positions that don't currently have one
			for (int h = 0; h < tileBitmaps.length; h++)
				for (int w = 0; w < tileBitmaps[h].length; w++)
				{
					if (tileVisible[h][w] == false)
						continue;
					if (tileBitmaps[h][w] == null)
						tileBitmaps[h][w] = Bitmap.createBitmap(tileRects[h][w].width(), tileRects[h][w].height(), Bitmap.Config.ARGB_8888);
				}
		}
		catch (OutOfMemoryError e)
		{
			Log.e(TileManager.TAG, "NO MEMORY FOR TILE: [" + mPageIndex + "," + tileRect.width() + "," + tileRect.height() + "]");
			return false;
		}
		return true;
	}
	
	/**
	 * Recycle all bitmaps in the matrix
	 */
	@Override
	protected final synchronized void recycleBitmap()
	{
		ready = false;
		if (tileBitmaps != null)
		{
			for (int h = 0; h < tileBitmaps.length; h++)
				for (int w = 0; w < tileBitmaps[h].length; w++)
				{
					if (tileBitmaps[h][w] != null)
					{
						tileBitmaps[h][w].recycle();
						tileBitmaps[h][w] = null;
					}
				}
		}
	}
}
