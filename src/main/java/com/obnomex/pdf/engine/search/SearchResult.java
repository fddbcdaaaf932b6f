/*
 * Describes one text match on a page: the query, where the match starts in the page's index text,
 * a snippet for the list, and the word rectangles the match covers. drawHighlights maps those
 * rectangles from index units to canvas units and trims the first and last rectangles to the
 * matched characters.
 */
package com.obnomex.pdf.engine.search;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.obnomex.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PageView;
import com.obnomex.pdf.engine.PdfTextRect;

public final class SearchResult {

    private String query;
    private int matchStart;
    private String snippet;

    private PageView page;
    private PdfTextRect[] rects;

    private static Paint highlightPaint = null;

    public SearchResult(String query, int matchStart, String snippet, PageView idx, PdfTextRect[] rects) {

        this.query = query;
        this.matchStart = matchStart;
        this.snippet = snippet;
        this.page = idx;
        this.rects = rects;

    }

    /**
     * The context / snippet used for this search result
     * @return
     */
    public final String getSnippet() {
        return snippet;
    }

    /**
     * Render the found search terms as rectangles to the given canvas
     * @param c
     * @param pdfPageWidth
     * @param pdfPageHeight
     */
    public final void drawHighlights(Canvas c, float pdfPageWidth, float pdfPageHeight, float tx, float ty) {

        // The paint is created on the first draw and then shared by every result, so its color is
        // read from resources only once.
        if(highlightPaint == null) {
            highlightPaint = new Paint();
            highlightPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            highlightPaint.setColor(PdfReaderActivity.getInstance().getResources().getColor(R.color.search_highlight));
        }

        final int searchStart = matchStart;
        final int searchEnd = matchStart + query.length();//exclusive

        for(int i = 0; i < rects.length; i++) {

            PdfTextRect rect = rects[i];

            Paint p = highlightPaint;

            // Example: a rectangle for "hello" at offset 10 and a three-letter match at 12 give
            // startIdx 2. searchEnd is 15, which is not past the word's end, so endIdxExclusive
            // stays 5.
            int startIdx = rect.textOffset < searchStart ? searchStart - rect.textOffset : 0;//relative search start in this rect
            int endIdxExclusive = rect.textOffset + rect.text.length() > searchEnd ? searchEnd - rect.textOffset : rect.text.length();//relative search end in this rect, exclusive

            // The scale is the larger of the two axis scales. An index page of 600x800 drawn at
            // 1200x1600 gives 1/min(0.5, 0.5), which is 2.
            float pdf2Pixel = 1 / Math.min(rect.pageHeight / pdfPageHeight, rect.pageWidth / pdfPageWidth);

            float rendY = rect.top * pdf2Pixel + ty;
            float rendX = rect.left * pdf2Pixel + tx;

            float rendX2 = rect.left * pdf2Pixel + tx + rect.width() * pdf2Pixel;
            float rendY2 = rect.top * pdf2Pixel + ty + rect.height() * pdf2Pixel;

            // Trimming treats every character as equally wide. For a five-letter word 50 units
            // wide with startIdx 2, the left edge moves right by 20.
            float charWidth = (rendX2 - rendX) / rect.text.length();

            //Trim start to the match
            if(startIdx > 0 && startIdx < rect.text.length()) {
                rendX += startIdx * charWidth;
            }

            //Trim end to the match
            if(endIdxExclusive < rect.text.length() && endIdxExclusive > startIdx) {
                rendX2 += (endIdxExclusive - rect.text.length()) * charWidth;
            }

            c.drawRect(rendX, rendY, rendX2, rendY2, p);

        }

    }

    public final PageView getPage() {
        return page;
    }

}
