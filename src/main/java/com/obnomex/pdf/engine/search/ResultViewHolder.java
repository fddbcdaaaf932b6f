/*
 * Holds one search-list row's views and fills them in one of three ways: a status row naming the
 * pages being searched, a status row showing the result count, or a result row with a thumbnail, a
 * page label and a snippet. Binding asks the bitmap cache for the page thumbnail. A thumbnail that
 * arrives later through onBitmapLoaded is posted to the main looper, because Android views may
 * only be changed there.
 */
package com.obnomex.pdf.engine.search;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.R;
import com.obnomex.pdf.BitmapLoadListener;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.Tile;

public final class ResultViewHolder implements BitmapLoadListener {

    final SearchResultAdapter adapter;

    protected ImageView thumbView;
    protected ImageView altThumbView;

    protected TextView pageLabelView;
    protected TextView titleView;

    protected SearchResult result;

    public ResultViewHolder(SearchResultAdapter adapter, View itemView) {

        this.adapter = adapter;

        titleView = itemView.findViewById(R.id.p4pdf_result_title);
        pageLabelView = itemView.findViewById(R.id.p4pdf_result_page);
        thumbView = itemView.findViewById(R.id.p4pdf_result_thumbnail);
        altThumbView = itemView.findViewById(R.id.p4pdf_result_alt_thumbnail);

    }

    /**
     * Show the pages that are currently being searched
     */
    public void showPending(){
        // Any error while filling the row is swallowed, and the row keeps whatever it showed
        // before.
        try{

            thumbView.setVisibility(View.GONE);
            altThumbView.setVisibility(View.GONE);
            titleView.setVisibility(View.VISIBLE);
            pageLabelView.setVisibility(View.VISIBLE);

            titleView.setText(R.string.p4pdf_search_wait);
            pageLabelView.setText(PdfReaderActivity.getInstance().getOverlay().formatPageLabel(adapter.pendingPages));

        } catch(Throwable e){}
    }

    /**
     * Displays the number of search results
     * @param results
     */
    public void showCount(int results) {

        try{

            thumbView.setVisibility(View.GONE);
            altThumbView.setVisibility(View.GONE);
            titleView.setVisibility(View.GONE);
            pageLabelView.setVisibility(View.VISIBLE);

            pageLabelView.setText(String.format(adapter.resultCountFormat, results));

        } catch(Throwable e){}
    }

    public void bind(SearchResult res) {

        this.result = res;

        // A null tile leaves the image empty. This holder is passed as the listener, so a later
        // onBitmapLoaded call can fill in the image.
        Tile t = PdfReaderActivity.getInstance().getBitmapCache().requestThumbTile(result.getPage().getPageIndex(), this);

        // Landscape pages use a different image view from other pages, so each row shows exactly
        // one of the two.
        if(result.getPage().isLandscape()) {
            thumbView.setVisibility(View.VISIBLE);
            altThumbView.setVisibility(View.GONE);

            thumbView.setImageBitmap(t != null ? t.getBitmap() : null);//reset image, otherwise last image remains

        } else {
            thumbView.setVisibility(View.GONE);
            altThumbView.setVisibility(View.VISIBLE);

            altThumbView.setImageBitmap(t != null ? t.getBitmap() : null);//reset image, otherwise last image remains

        }

        titleView.setVisibility(View.VISIBLE);
        pageLabelView.setVisibility(View.VISIBLE);

        // The title is built from the page's x spans, which hold its one-based logical page
        // numbers; the second line shows the snippet.
        titleView.setText(PdfReaderActivity.getInstance().getOverlay().formatPageLabel(result.getPage().getXSpans()));
        pageLabelView.setText(result.getSnippet());

    }

    @Override
    public void onBitmapLoaded(Tile tile) {
        // By the time this runs the row may have been reused for another result; ThumbnailApplier
        // checks the page before it applies the image.
        new Handler(Looper.getMainLooper()).post(new ThumbnailApplier(this, tile));
    }

}
