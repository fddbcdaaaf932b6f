package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.obnomex.R;
import com.obnomex.p4p.c.BlackBoxMedia;
import com.obnomex.p4p.c.EmbeddedGalleryMedia;
import com.obnomex.p4p.c.HtmlArticleMedia;
import com.obnomex.p4p.c.Icon;
import com.obnomex.p4p.c.JsonArticleMedia;
import com.obnomex.p4p.c.Media;
import com.obnomex.p4p.c.MediaStore;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.search.SearchResultAdapter;

import java.util.List;

public final class PageView {
    private static final String TAG = null;

    protected static Paint greyPaint = new Paint();

    static {
        greyPaint.setColor(Color.GRAY);
        greyPaint.setStyle(Paint.Style.FILL);
    }

    protected SplitPdfCore document;
    protected PageSource pageSource = null;
    protected int pageIndex;

    protected int pageWidth;
    protected int pageHeight;
    protected float scaledWidth;
    protected float scaledHeight;
    protected int viewWidth;
    protected int viewHeight;
    protected Rect viewRect = new Rect();
    protected RectF viewRectF = new RectF();//non-zoomed page bounds
    protected float zoom = 1.0F;
    protected boolean zoomEnabled = false;

    protected Rect zoomRect = new Rect();            //zoomed-in bounds
    protected RectF zoomRectF = new RectF();//zoomed in, fractional parts

    protected Paint bitmapPaint = new Paint();        //for filtered bitmaps
    protected Paint altPaint = new Paint();                //for unfiltered bitmaps
    protected Paint markerPaint = new Paint();
    protected Rect clipRect = new Rect();            //a place for temporary values
    protected int[] xSpans;
    protected int[] ySpans;


    public PageView(SplitPdfCore document, int pageIndex, int pageWidth, int pageHeight) {
        this.document = document;
        this.pageIndex = pageIndex;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        altPaint.setAntiAlias(false);
        bitmapPaint.setAntiAlias(false);
        bitmapPaint.setFilterBitmap(true);
    }

    public PageView(PageSource pageSource, int pageIndex, int pageWidth, int pageHeight) {
        this.pageSource = pageSource;
        this.pageIndex = pageIndex;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        altPaint.setAntiAlias(false);
        bitmapPaint.setAntiAlias(false);
        bitmapPaint.setFilterBitmap(true);
    }

    /**
     * Both rectangles are anchored at the origin. viewRectF keeps the fractional scaled size and
     * viewRect keeps the truncated integer size.
     */
    private void updateBounds() {
        //update page bounds
        viewRectF.left = 0;
        viewRectF.top = 0;
        viewRectF.right = scaledWidth;
        viewRectF.bottom = scaledHeight;
        viewRect.left = 0;
        viewRect.top = 0;
        viewRect.right = viewWidth;
        viewRect.bottom = viewHeight;
    }

    public final int fitWidth(int width) {
        viewWidth = width;
        // Multiplying before dividing keeps precision, but pageWidth must be non-zero or this
        // throws ArithmeticException.
        viewHeight = pageHeight * viewWidth / pageWidth;
        scaledWidth = width;
        scaledHeight = pageHeight * scaledWidth / pageWidth;
        // Width and height use different arithmetic: viewHeight is integer-divided and truncates,
        // scaledHeight stays fractional. A 600x800 page fit to 1000 gives viewHeight 1333 and
        // scaledHeight 1333.33.
        updateBounds();
        return viewHeight;
    }

    public final PageSource getPage() {
        return pageSource == null ? document.openCore(pageIndex) : pageSource;
    }

    /**
     * Zoom values at or below 1 are clamped to 1, and the zoomed bounds then equal the unzoomed
     * bounds. Callers should set bounds through fitWidth or fitHeight first, because zoomRect is
     * derived from viewRect and viewRectF.
     */
    public final void setZoom(float zoom, boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
        this.zoom = zoom;
        if (this.zoom <= 1) {
            this.zoom = 1;
            zoomRect.set(viewRect);
            zoomRectF.set(viewRectF);
        } else {
            //update the fractional view bounds
            zoomRectF.left = viewRectF.left * this.zoom;
            zoomRectF.top = viewRectF.top * this.zoom;
            zoomRectF.right = viewRectF.right * this.zoom;
            zoomRectF.bottom = viewRectF.bottom * this.zoom;
            // Flooring keeps the integer rect inside the fractional one. For example, a right edge
            // of 1333.33 * 1.5 = 1999.99 becomes 1999.
            zoomRect.left = (int) Math.floor(zoomRectF.left);
            zoomRect.top = (int) Math.floor(zoomRectF.top);
            zoomRect.right = (int) Math.floor(zoomRectF.right);
            zoomRect.bottom = (int) Math.floor(zoomRectF.bottom);
        }
    }

    /**
     * Draws the best tile on hand for the current zoom. Missing tiles are queued, and the page
     * redraws through the listener when they arrive. Page objects and any search highlight are
     * painted over the bitmap.
     */
    public final void draw(Canvas canvas, PdfView view, boolean interactive, boolean requestMissingTiles, boolean alt) {

        final TileManager tileManager = view.getPageScaler();

        //get the tiles, in order of preference
        final Tile thumbTile = tileManager.requestThumbTile(pageIndex, view);
        final Tile fitTile = tileManager.requestFitPageTile(pageIndex, requestMissingTiles, interactive, viewRect.width(), viewRect.height(), view);

        // This reuses a field rect to avoid an allocation on every frame. draw must therefore not
        // be re-entered on the same PageView.
        final Rect clipRect = this.clipRect;
        canvas.getClipBounds(clipRect);

        //paint with alternate paint
        Paint paint = (alt) ? altPaint : bitmapPaint;
        // intersect() narrows clipRect to the visible part of the zoomed page. If nothing on this
        // page is visible, nothing is drawn, including objects.
        if (clipRect.intersect(zoomRect)) {

            if (interactive && zoom > 1 && zoomEnabled) {
                //fractionally zoomed in, use large tiles
                Tile largeTile = tileManager.requestLargePageTile(pageIndex, requestMissingTiles, zoomRect.width(), zoomRect.height(), clipRect, view);
                // A large tile is used only when it covers the whole visible region. Otherwise the
                // fallback below scales a lower-resolution tile.
                if (largeTile != null && largeTile.isReady() && largeTile.getPageRect().contains(clipRect)) {
                    //largeTile is ready, and it can display the section of the screen we need
                    //draw the large tile to the correct place on the page
                    largeTile.drawTile(canvas, largeTile.getPageRect(), paint);
                } else {
                    // Requeueing waits until scrolling and flinging stop, so that tiles aren't
                    // re-rendered for every intermediate clip.
                    if (largeTile != null && largeTile.isReady() && !view.isScrolling() && !view.isFlinging()) {
                        //largeTile ready, but doesn't contain the (changed) clipRect
                        //try requeueing largeTile, with the new clipRect
                        largeTile.clampToPage(clipRect);
                        tileManager.submitTile(largeTile);
                    }
                    //realtime zoom, use the best quality we have
                    //try any fit tile here
                    if (fitTile != null && fitTile.getBitmap() != null) {
                        //display the fitTile scaled to the whole screen
                        fitTile.drawTile(canvas, zoomRect, paint);
                    } else {
                        //draw the thumb tile
                        //must have it since we can't scale anything larger
                        if (thumbTile != null && thumbTile.getBitmap() != null) {
                            thumbTile.drawTile(canvas, zoomRect, paint);
                        }
                    }
                }
            } else if (zoom > 1) {
                //realtime zoom, use the best quality we have
                //if requested, use the fitTile
                if (interactive && fitTile != null && fitTile.getBitmap() != null) {
                    //display the fitTile scaled to the whole screen
                    fitTile.drawTile(canvas, zoomRect, paint);
                } else {
                    //draw the thumb tile
                    //must have it since we can't scale anything larger
                    if (thumbTile != null && thumbTile.getBitmap() != null) {
                        thumbTile.drawTile(canvas, zoomRect, paint);
                    }
                }
            } else if (zoom == 1) {
                //no zoom, try to use a fit tile
                if (fitTile != null && fitTile.getBitmap() != null) {
                    //is the fitTile big enough ?
                    if (fitTile.getPageRect().width() == viewRect.width() && fitTile.getPageRect().height() == viewRect.height()) {
                        fitTile.drawTile(canvas, viewRect, paint);
                    } else {
                        //try requesting a largeTile, but use this for now
                        Tile largeTile = tileManager.requestLargePageTile(pageIndex, requestMissingTiles, viewRect.width(), viewRect.height(), clipRect, view);
                        if (largeTile != null && largeTile.isReady() && largeTile.getPageRect().contains(clipRect)) {
                            //largeTile is ready, and it can display the section of the screen we need
                            //draw the large tile to the correct place on the page
                            largeTile.drawTile(canvas, largeTile.getPageRect(), paint);
                        } else {
                            // This branch tests getBitmap() where the zoomed branch tests
                            // isReady(), so a tile whose bitmap exists can be requeued here even
                            // while not marked ready.
                            if (largeTile != null && largeTile.getBitmap() != null && !view.isScrolling() && !view.isFlinging()) {
                                //largeTile ready, but doesn't contain the (changed) clipRect
                                //try requeueing largeTile, with the new clipRect
                                largeTile.clampToPage(clipRect);
                                tileManager.submitTile(largeTile);
                            }
                            //draw the fit page tile to the screen
                            fitTile.drawTile(canvas, viewRect, paint);
                        }
                    }
                } else {
                    //we have no tiles
                    //at best, display the thumb tile
                    if (thumbTile != null && thumbTile.getBitmap() != null) {
                        thumbTile.drawTile(canvas, viewRect, paint);
                    }
                }
            }

            final List<Media> objects = view.getPageObjects(pageIndex);
            if (objects != null) {
                //draw page objects
                markerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                markerPaint.setAntiAlias(true);
                markerPaint.setStrokeWidth(0);
                markerPaint.setColor(Color.GREEN);
                markerPaint.setAlpha(150);
                for (Media obj : objects) {
                    // The object's rect is computed in zoomed page coordinates and then shifted to
                    // the page origin.
                    RectF boxRect = obj.computeRect(zoomRectF.width(), zoomRectF.height());
                    //need to offset this rect from the original bounds...
                    boxRect.offset(zoomRectF.left, zoomRectF.top);
                    // offsetRect receives the clipped visible region.
                    obj.offsetRect(boxRect, clipRect);
                    Icon icon = MediaStore.getInstance().getIcon(obj.getMediaType(), true);
                    if (obj instanceof BlackBoxMedia) {
                        //draw a grey box
                        canvas.drawRect(boxRect, greyPaint);
                    } else if (icon != null && icon.draw(canvas, boxRect)) {
                    } else if (obj instanceof HtmlArticleMedia || obj instanceof JsonArticleMedia) {
                        //draw nothing
                    } else {
                        Bitmap defaultIcon = MediaStore.getInstance().getBitmap(R.drawable.media_default_icon);
                        if (defaultIcon != null)
                            canvas.drawBitmap(defaultIcon, boxRect.left, boxRect.top, null);
                    }

                    // Each gallery object is registered once by identity, because galleryRects is
                    // scanned on every draw.
                    if (obj instanceof EmbeddedGalleryMedia) {
                        boolean found = false;
                        for (int i = 0; i < view.galleryRects.size(); i++) {
                            if (view.galleryRects.get(i).getSource() == obj) {
                                found = true;
                                break;
                            }
                        }
                        if (!found)
                            view.addGalleryRect(new GalleryRect(false, obj));
                    }

                    PdfView.drawPageObject(canvas, obj, boxRect, zoom);
                }
            }
            SearchResultAdapter source = PdfReaderActivity.getInstance().getArticleSource();
            if (source != null && source.getSelectedResult() != null) {
                // The highlight belongs to a single PageView, so it is drawn only on that page.
                if (source.getSelectedResult().getPage() == this) {
                    source.getSelectedResult().drawHighlights(canvas, zoomRectF.width(), zoomRectF.height(), zoomRectF.left, zoomRectF.top);
                }
            }
        }
    }

    public final void setXSpans(int[] xSpans) {
        this.xSpans = xSpans;
    }

    public final int fitHeight(int height) {
        viewHeight = height;
        scaledHeight = height;
        // Mirror of fitWidth, with the int/float split reversed. pageHeight must be non-zero for
        // the integer division.
        viewWidth = pageWidth * viewHeight / pageHeight;
        scaledWidth = pageWidth * scaledHeight / pageHeight;
        updateBounds();
        return viewWidth;
    }

    public final void setYSpans(int[] ySpans) {
        this.ySpans = ySpans;
    }

    public final int[] getXSpans() {
        return xSpans;
    }

    public final int[] getYSpans() {
        return ySpans;
    }

    /**
     * This returns true when the page is taller than wide. Thumbnail sizing in TileManager depends
     * on this exact meaning.
     */
    public final boolean isLandscape() {
        return pageHeight > pageWidth;
    }

    public final boolean isPortrait() {
        return !isLandscape();
    }

    /**
     * Revisions under which the page is kept in the downloaded pages group: its logical page indexes.
     */
    public final int[] getRevisionIds() {
        return ySpans;
    }

    public final int getPageIndex() {
        return pageIndex;
    }

    public final float getScaledWidth() {
        return scaledWidth;
    }

    public final Rect getViewRect() {
        return viewRect;
    }

    public final RectF getViewRectF() {
        return viewRectF;
    }

    public final Rect getZoomRect() {
        return zoomRect;
    }

    public final RectF getZoomRectF() {
        return zoomRectF;
    }
}
