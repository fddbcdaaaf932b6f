/*
 * Runs on the main thread after a row is tapped. It records the tapped result as the selection,
 * closes the search panel, selects the result's zero-based logical pages (its y spans), and
 * schedules a scroll check with a delay of 500.
 */
package com.obnomex.pdf.engine.search;

import com.obnomex.pdf.PdfReaderActivity;

final class SelectResultTask implements Runnable {

    final SearchResultAdapter adapter;
    final ResultViewHolder holder;

    SelectResultTask(SearchResultAdapter adapter, ResultViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void run() {

        adapter.selectedResult = holder.result;
        PdfReaderActivity.getInstance().getOverlay().dismissPanel();

        PdfReaderActivity.getInstance().getOverlay().hidePanel();

        PdfReaderActivity.getInstance().selectLogicalPage(holder.result.getPage().getYSpans(), false);

        PdfReaderActivity.getInstance().scheduleScrollCheck(500);

    }

}
