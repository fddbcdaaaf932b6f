/*
 * Draws a horizontally paged strip of image files, from one photo or from a gallery media item,
 * either inside the media's bounds or over the whole canvas. onDrag moves the scroll position
 * directly and sets the dragging flag. onSwipe changes the page index and so the target offset.
 * Once endDrag clears the flag, each draw call eases the scroll toward that target. Each draw
 * resets the rectangle to the canvas or to the source bounds, so width() is the page stride.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.obnomex.p4p.c.GalleryMedia;
import com.obnomex.p4p.c.Media;
import com.obnomex.p4p.c.PhotoMedia;

import java.io.File;
import java.util.ArrayList;

/**
 * helper class for drawing media gallery
 */
public class GalleryRect extends RectF {
	/**
	 * Shared by all instances; written by setCurrent and read by getCurrent.
	 */
	private static GalleryRect current = null;
	private static Paint paint;
	private ArrayList<File> files = new ArrayList<>();

	private Media source;
	private RectF bitmapRect = new RectF();
	private int pageIndex = 0;
	private float scrollOffset = 0f;
	private float targetScroll;
	private int canvasWidth, canvasHeight;
	private boolean dragging = false;
	private boolean fullScreen;
	/**
	 * Stays set until the first draw, where width() is first known and the scroll can be placed on
	 * the starting page without animating.
	 */
	private boolean needsInit = true;

	Matrix matrix = new Matrix();

	public GalleryRect(boolean fullScreen, Media source) {
		super();
		this.fullScreen = fullScreen;
		setSource(source);
	}

	public GalleryRect(boolean fullScreen, Media source, int index) {
		// The files are loaded before the index check, so an index that is out of range leaves
		// pageIndex at 0.
		setSource(source);
		this.fullScreen = fullScreen;
		if (index >= 0 && index < files.size())
			pageIndex = index;
	}

	public static GalleryRect getCurrent() {
		return current;
	}

	/**
	 * Scales the bitmap to fit inside this rect, keeping its aspect ratio and anchoring it at the
	 * top-left. A 400x200 bitmap in a 300x300 rect is the wider shape, so it becomes 300 wide and
	 * 200*300/400 = 150 high.
	 */
	private void fitBitmap(Bitmap bitmap) {
		if (bitmap.getWidth() / (float) bitmap.getHeight() > width() / height()) {
			bitmapRect.set(left, top, left + width(), top + bitmap.getHeight() * width() / bitmap.getWidth());
		} else {
			bitmapRect.set(left, top, left + bitmap.getWidth() * height() /bitmap.getHeight(), top + height());
		}
	}

	private void setSource(Media source) {
		this.source = source;

		// A photo adds one file and a gallery adds all of its files in order; any other media type
		// leaves the list empty.
		if (source instanceof PhotoMedia)
			files.add(((PhotoMedia) source).getFile());
		else if (source instanceof GalleryMedia) {
			File[] media = ((GalleryMedia) source).getFiles();
			for (int i = 0; i < media.length; i++)
				files.add(media[i]);
		}
	}

	public static void setCurrent(GalleryRect rect) {
		current = rect;
	}

	private float getPageOffset() {
		return width() * pageIndex;
	}

	/**
	 * Allows scrolling half a page past the last page; with 3 files and width 100 the limit is
	 * 250.
	 */
	private float getMaxScroll() {
		return width() * (files.size() - 1) + 0.5f * width();
	}

	public final boolean containsEvent(float offsetX, float offsetY, MotionEvent event) {
		// In full screen the rect covers the canvas, so the raw event coordinates are tested;
		// otherwise the offsets are added first.
		float ox = (fullScreen ? 0 : offsetX);
		float oy = (fullScreen ? 0 : offsetY);
		boolean contains = contains(ox + event.getX(), oy + event.getY());
		return contains;
	}

	public final boolean onDrag(float offsetX, float offsetY, MotionEvent event,float deltaX) {
		float ox = (fullScreen ? 0 : offsetX);
		float oy = (fullScreen ? 0 : offsetY);
		boolean contains = contains(ox + event.getX(), oy + event.getY());
		if(!contains)
			return false;

		dragging = true;

		// The scroll moves by deltaX and is then clamped to half a page before the first page and
		// half a page after the last.
		scrollOffset += deltaX;

		if (scrollOffset > getMaxScroll())
			scrollOffset = getMaxScroll();

		if (scrollOffset < -0.5f * width())
			scrollOffset = -0.5f * width();

		return true;
	}


	public final boolean draw(Canvas canvas, PdfView view) {
		canvas.save();

		// In full screen this compares the canvas size with the size seen on the last draw; the
		// other branch instead compares the source bounds with the current rect.
		boolean sizeChanged = canvasWidth != canvas.getWidth() || canvasHeight != canvas.getHeight();

		if (fullScreen) {
			canvas.clipRect(0, 0, canvas.getWidth(), canvas.getHeight());
			set(canvas.getClipBounds());
			canvas.drawARGB(100, 0, 0, 0);
		} else {
			sizeChanged = (source.getBounds().width() != width() || source.getBounds().height() != height());
			set(source.getBounds());
			canvas.clipRect(this);
		}

		canvasWidth = canvas.getWidth();
		canvasHeight = canvas.getHeight();

		if (needsInit) {
			needsInit = false;
			scrollOffset = getPageOffset();
			targetScroll = getPageOffset();
		}

		if (files.size() == 1) {
			Tile tile = view.getPageScaler().requestFileTile(files.get(0), source.getPageIndex(), view.getViewBounds().width(), view.getViewBounds().height(), view);
			if (tile != null) {
				fitBitmap(tile.getBitmap());

				float offsetY = (height() - bitmapRect.height()) / 2f;
				float offsetX = Math.abs((bitmapRect.width() - width())) / 2f;
				bitmapRect.offset(offsetX - 0.5f, offsetY - 0.5f);

				canvas.drawBitmap(tile.getBitmap(), tile.getBounds(), bitmapRect, paint);
			}
		} else {

			canvas.save();

			// Picks the page nearest the scroll, rounding up past the midpoint. With width 301 the
			// stride is 300, so a scroll of 460 gives 1 with remainder 160, which is above 150,
			// and the index becomes 2.
			int index = ((int) scrollOffset) / (((int) width() - 1));

			if (((int) scrollOffset) % (((int) width()) - 1) > (((int) width() - 1) >> 1)) {
				index++;
			}

			if (index >= files.size())
				index = files.size() - 1;

			if (index < 0)
				index = 0;

			// The target comes from pageIndex, not from the index just computed, which only
			// chooses which images to draw.
			targetScroll = getPageOffset();

			// After a size change the old pixel offset no longer matches a page, so the scroll
			// jumps straight to the target.
			if (sizeChanged) {
				scrollOffset = targetScroll;
			}

			canvas.translate(-scrollOffset, 0f);

			// Only the chosen page and its two neighbours are requested; the chosen page is drawn
			// last so it paints over them.
			if (index > 0) {
				int nextIndex = index - 1;

				Tile nextTile = view.getPageScaler().requestFileTile(files.get(nextIndex), source.getPageIndex(), view.getViewBounds().width(), view.getViewBounds().height(), view);

				if (nextTile != null) {

					fitBitmap(nextTile.getBitmap());

					float offsetY = (height() - bitmapRect.height()) / 2f;
					float offsetX = Math.abs((bitmapRect.width() - width())) / 2f;

					bitmapRect.offset(offsetX + nextIndex * width() - 0.5f, offsetY - 0.5f);

					canvas.drawBitmap(nextTile.getBitmap(), nextTile.getBounds(), bitmapRect, paint);
				}
			}

			if (index < files.size() - 1) {
				int previousIndex = index + 1;

				Tile prevTile = view.getPageScaler().requestFileTile(files.get(previousIndex), source.getPageIndex(), view.getViewBounds().width(), view.getViewBounds().height(), view);

				if (prevTile != null) {

					fitBitmap(prevTile.getBitmap());

					float offsetY = (height() - bitmapRect.height()) / 2f;
					float offsetX = Math.abs((bitmapRect.width() - width())) / 2f;

					bitmapRect.offset(offsetX + previousIndex * width() - 0.5f, offsetY - 0.5f);

					canvas.drawBitmap(prevTile.getBitmap(), prevTile.getBounds(), bitmapRect, paint);
				}
			}

			Tile tile = view.getPageScaler().requestFileTile(files.get(index), source.getPageIndex(), view.getViewBounds().width(), view.getViewBounds().height(), view);

			if (tile != null) {

				fitBitmap(tile.getBitmap());

				float offsetY = (height() - bitmapRect.height()) / 2f;
				float offsetX = Math.abs((bitmapRect.width() - width())) / 2f;

				bitmapRect.offset(offsetX + index * width() - 0.5f, offsetY - 0.5f);

				canvas.drawBitmap(tile.getBitmap(), tile.getBounds(), bitmapRect, paint);
			}

			canvas.restore();
		}

		canvas.restore();

		// This is measured before the easing step, so the frame on which the scroll snaps still
		// reports a repaint and one more frame follows.
		boolean needsRepaint = scrollOffset != targetScroll;

		if (!dragging) {
			float diff = (targetScroll - scrollOffset);
			// Each frame closes 20% of the gap; with width 500 the scroll snaps once the gap is
			// under 5 pixels.
			scrollOffset += diff * 0.2;

			if (Math.abs(diff) < 0.01 * width())
				scrollOffset = targetScroll;
		}

		return needsRepaint;
	}

	public final void endDrag() {
		dragging = false;
	}

	public final boolean onSwipe(float offsetX, float offsetY, MotionEvent event, float velocityX) {
		float ox = (fullScreen ? 0 : offsetX);
		float oy = (fullScreen ? 0 : offsetY);

		boolean contains = contains(ox + event.getX(), oy + event.getY());

		if (!contains)
			return false;

		// A negative velocity moves to the next page and a positive one moves back, never past
		// either end; draw animates the change.
		if (velocityX < 0 && pageIndex < files.size() - 1)
			pageIndex++;

		if (velocityX > 0 && pageIndex > 0)
			pageIndex--;

		targetScroll = getPageOffset();

		return true;
	}

	
	public final Media getSource() {
		return source;
	}

	
	public final boolean isFullScreen() {
		return fullScreen;
	}

	public final int getPageIndex() {
		return pageIndex;
	}

	/**
	 * Two galleries are equal when they show the same source object in the same mode, whatever
	 * their page or scroll.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof GalleryRect))
			return false;

		GalleryRect rect = (GalleryRect) o;

		return source == rect.source && fullScreen == rect.fullScreen;
	}
}
