package com.obnomex.pdf.engine;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import com.obnomex.p4p.c.Media;
import com.obnomex.p4p.c.MediaIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Represents an individual *layouted* page (one unit)
 * consisting of one or more raw/physical logical pages.
 * Has special support for double paged-mode.
 */
public final class PdfViewPage {

    private boolean custom = false;//default

    protected PageView leftPage = null;//will be null in custom mode
    protected PageView rightPage = null;//always null in custom mode

    protected Rect bounds = new Rect();
    protected RectF boundsF = new RectF();
    protected float contentWidth;
    protected float contentHeight;

    private Object customData = null;

    protected int width;
    protected int height;

    protected float zoom = 1f;
    protected Rect zoomedBounds = new Rect();
    protected RectF zoomedBoundsF = new RectF();

    private int[] logicalPageIdx = null;//always filled
    private int[] logicalPageNo = null;//always filled
    private int[] rawPageIdx = null;

    /**
     * Constructor for normal layout pages with TWO pages
     *
     * @param left   The left page
     * @param right  The right page
     * @param startIdx The logical page index of the first page on the resulting layout page
     * @throws IllegalArgumentException if any of the pages is in portrait-mode
     */
    public PdfViewPage(PageView left, PageView right, int startIdx) {

        if(left.isPortrait() || right.isPortrait()) {
            throw new IllegalArgumentException();
        }

        this.leftPage = left;
        this.rightPage = right;

        // Logical indexes are zero-based and page numbers one-based, so startIdx 4 gives indexes
        // {4, 5} and numbers {5, 6}.
        logicalPageIdx = new int[]{startIdx, startIdx + 1};
        logicalPageNo = new int[]{startIdx + 1, startIdx + 2};

        rawPageIdx = new int[]{leftPage.getPageIndex(), rightPage.getPageIndex()};

        // X spans carry the one-based page numbers and Y spans the zero-based indexes; each half
        // of the spread gets only its own page.
        leftPage.setXSpans(new int[]{logicalPageNo[0]});
        rightPage.setXSpans(new int[]{logicalPageNo[1]});

        leftPage.setYSpans(new int[]{logicalPageIdx[0]});
        rightPage.setYSpans(new int[]{logicalPageIdx[1]});

    }

    /**
     * Single-page layout. A landscape page covers one logical page; any other page is taken to
     * cover two logical pages with one raw page, so leftIdx 4 gives indexes {4, 5} but raw index
     * {leftPage index}.
     */
    public PdfViewPage(PageView page, int leftIdx) {

        this.leftPage = page;

        if(this.leftPage.isLandscape()) {

            logicalPageIdx = new int[]{leftIdx};
            logicalPageNo = new int[]{leftIdx + 1};
            rawPageIdx = new int[] {leftPage.getPageIndex()};

        } else {

            logicalPageIdx = new int[]{leftIdx, leftIdx + 1};
            logicalPageNo = new int[]{leftIdx + 1, leftIdx + 2};
            rawPageIdx = new int[] {leftPage.getPageIndex()};

        }

        leftPage.setXSpans(logicalPageNo);
        leftPage.setYSpans(logicalPageIdx);

    }

    /**
     * Page constructor for custom/blank pages
     */
    public PdfViewPage(int width, int[] logicalIdx, Object customData) {

        // customData is not kept here; the argument is ignored and the field stays null.
        this.custom = true;
        this.customData = null;

        // Custom pages store a three-slot marker: -1000, then the width, then the first entry of
        // logicalIdx, which must hold at least one element.
        logicalPageIdx = new int[3];

        logicalPageIdx[0] = -1000;
        logicalPageIdx[1] = width;
        System.arraycopy(logicalIdx, 0, logicalPageIdx, 2, 1);

        // All three index arrays share one array, so a change through any getter shows in the
        // others.
        logicalPageNo = logicalPageIdx;
        rawPageIdx = logicalPageIdx;

    }

    /**
     * Convert the given width to this pages scale
     */
    public final float toPageScale(float width) {

        // A portrait page covers two logical pages, so the width is doubled before scaling: width
        // 300 on a scaled width of 600 gives 1.0. leftPage is null in custom mode, so this throws
        // there.
        if(leftPage.isPortrait()) {
            return (2 * width) / leftPage.getScaledWidth();
        }

        return width / leftPage.getScaledWidth();

    }

    /**
     * Return last page idx + 1
     */
    public final int getEndIdx() {
        // For a custom page this reads the copied logicalIdx entry in the last slot.
        return this.logicalPageIdx[logicalPageIdx.length - 1] + 1;
    }

    /**
     * Fires the measure and layout logic for this page to fit the given height.
     * @return width of the resulting layout page
     */
    public final int layoutForHeight(int layoutHeight) {

        this.height = layoutHeight;

        // Single page: the bounds follow the child's view rect rather than starting at the origin.
        if(rightPage == null) {

            this.width = leftPage.fitHeight(layoutHeight);

            //Sync up with children
            this.bounds.set(leftPage.getViewRect());
            this.boundsF.set(leftPage.getViewRectF());

            contentWidth = boundsF.width();
            contentHeight = boundsF.height();

        } else {//double paged

            // Side by side, the total width is the sum of both fitted widths, and the float height
            // is the taller of the two pages.
            this.width = leftPage.fitHeight(layoutHeight) + rightPage.fitHeight(layoutHeight);
            this.bounds.set(0, 0, width, height);

            this.boundsF.set(0, 0, leftPage.getViewRectF().width() + rightPage.getViewRectF().width(), Math.max(leftPage.getViewRectF().height(), rightPage.getViewRectF().height()));

            contentWidth = boundsF.width();
            contentHeight = boundsF.height();

        }

        return width;
    }

    /**
     * Fires the measure and layout logic for this page to fit the given width.
     * @return height of the resulting layout page
     */
    public final int layoutForWidth(int layoutWidth, boolean doublePaged) {

        // Portrait pages in double-paged mode show two logical pages, so the available width is
        // doubled: 500 becomes 1000.
        if(leftPage.isPortrait() && doublePaged) {
            layoutWidth += layoutWidth;
        }

        if(rightPage == null) {

            this.width = layoutWidth;
            this.height = leftPage.fitWidth(layoutWidth);

            boundsF.set(leftPage.getViewRectF());
            bounds.set(leftPage.getViewRect());

            contentWidth = boundsF.width();
            contentHeight = boundsF.height();

            return height;

        } else {

            this.width = layoutWidth;

            // Each half of a spread gets half the width, so 1001 gives each page 500.
            final int pageWidth = width >> 1;

            this.height = Math.max(leftPage.fitWidth(pageWidth), rightPage.fitWidth(pageWidth));
            this.bounds.set(0, 0, width, height);

            this.boundsF.set(0, 0, leftPage.getViewRectF().width() + rightPage.getViewRectF().width(), Math.max(leftPage.getViewRectF().height(), rightPage.getViewRectF().height()));

            contentWidth = boundsF.width();
            contentHeight = boundsF.height();

        } return height;
    }

    /**
     * Find all {@link Media} objects that are rendered at the given coordinates (relative to this page).
     * Result list is sorted with {@link MediaIndex#COMPARATOR}
     * @param host
     * @param tx x-coordinate
     * @param ty y-coordinate
     * @return List of media objects at the coordinates
     */
    public final List<Media> findAnnotationsAt(final TileHost host, float tx, float ty) {

        // rawPageIdx holds only one entry unless both halves are set, so the right page is looked
        // up only when a second entry exists.
        final int[] rawIdx = this.rawPageIdx;

        List<Media> result = new ArrayList<Media>();

        //Check left-page
        List<Media> left = host.getTilesFor(rawIdx[0]);
        if(left != null) {

            for(int i = 0; i < left.size(); i++) {

                Media t = left.get(i);
                if(t.getBounds().contains(tx, ty)) {
                    result.add(t);
                }

            }

        }

        //Check right-page
        List<Media> right = rawIdx.length > 1 ? host.getTilesFor(rawIdx[1]) : null;
        if(right != null) {

            for(int i = 0; i < right.size(); i++) {

                Media t = right.get(i);
                // Right-page media use coordinates relative to that page, so the zoomed left width
                // is subtracted from x first.
                if(t.getBounds().contains(tx - leftPage.getZoomRectF().width(), ty)) {
                    result.add(t);
                }
            }

        }

        if(!result.isEmpty()) {
            Collections.sort(result, MediaIndex.COMPARATOR);
        }

        return result;
    }

    /**
     * Set the zoom factor for this page and its pages.
     */
    public final void setZoom(float f, boolean fromUser) {

        this.zoom = f;

        if(leftPage != null) {
            leftPage.setZoom(zoom, fromUser);
        }

        if(rightPage != null) {
            rightPage.setZoom(zoom, fromUser);
        }

        // The bounds used here come from the last layout call, so layout must run before setZoom.
        if(zoom <= 1f) {
            //Zoom at or below 1 uses the unzoomed bounds
            this.zoomedBounds.set(bounds);
            this.zoomedBoundsF.set(boundsF);
        } else {

            //Scale the float bounds, then truncate them to the int bounds
            this.zoomedBoundsF.left = boundsF.left * zoom;
            this.zoomedBoundsF.top = boundsF.top * zoom;
            this.zoomedBoundsF.right = boundsF.right * zoom;
            this.zoomedBoundsF.bottom = boundsF.bottom * zoom;

            // The int bounds are truncated rather than rounded: 10.9 becomes 10.
            this.zoomedBounds.left = (int) zoomedBoundsF.left;
            this.zoomedBounds.top = (int) zoomedBoundsF.top;
            this.zoomedBounds.right = (int) zoomedBoundsF.right;
            this.zoomedBounds.bottom = (int) zoomedBoundsF.bottom;

        }

    }

    /**
     * Draws this layout page on the given canvas.
     */
    public final void draw(Canvas c, PdfView holder, boolean drawTexts, boolean drawSelection) {

        if(rightPage == null) {//not double paged, simple draw just left page
            leftPage.draw(c, holder, drawTexts, drawTexts, drawSelection);
        } else {

            // Save and restore keep the translate for the right page from leaking into later
            // drawing on the same canvas.
            c.save();

            leftPage.draw(c, holder, drawTexts, drawTexts, drawSelection);

            c.translate(leftPage.getZoomRect().width(), 0);
            rightPage.draw(c, holder, drawTexts, drawTexts, drawSelection);

            c.restore();

        }

    }

    /**
     *
     * @param other other instance of this class
     * @return true if the last logical page of this layout page is before the first logical page of the given layout page
     */
    public final boolean isBefore(PdfViewPage other) {
        // Compares the last logical index here with the first of the other page. Custom pages
        // start with -1000, so they count as before any normal page.
        return logicalPageIdx[logicalPageIdx.length - 1] < other.logicalPageIdx[0];
    }

    /**
     * @return zero-based logical page-idx list
     */
    public final int[] getLogicalPageIdx() { return logicalPageIdx; }

    /**
     * @return one-based logical page numbers of this page
     */
    public final int[] getLogicalPageNo() { return logicalPageNo; }

    public final int[] getRawPageIdx() { return rawPageIdx; }

    public final Rect getBounds() {
        return bounds;
    }

    public final boolean isCustom() {
        return custom;
    }

    @Override
    public final String toString() {
        return "PdfViewPage [mIsCustomPage=" + custom + ", mLogicalPageIdx=" + Arrays.toString(logicalPageIdx) + ", mLogicalPageNo=" + Arrays.toString(logicalPageNo) + ", mRawPageIdx=" + Arrays.toString(rawPageIdx) + "]";
    }

}
