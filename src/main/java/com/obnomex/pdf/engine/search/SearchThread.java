/*
 * Runs one search on its own thread, which the constructor starts, and goes through the current
 * document's pages in order. For each page it first reports the page as being searched, then gets
 * that page's matches from the provider and reports them. After the last page it reports every
 * collected result. Cancelling only sets a flag, which is checked before each page and before each
 * results report, so a page already being searched still finishes. With no current document, the
 * listener is never called.
 */
package com.obnomex.pdf.engine.search;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PageView;

import java.util.ArrayList;
import java.util.List;

final class SearchThread extends Thread implements SearchHandle {

    final WordIndexSearchProvider provider;

    private boolean cancelled = false;
    private boolean finished = false;

    private String query;
    private SearchListener listener;

    private List<SearchResult> results = new ArrayList<>();

    SearchThread(WordIndexSearchProvider provider, String query, SearchListener listener) {
        super();

        this.provider = provider;

        this.query = query;
        this.listener = listener;

        this.start();
    }

    @Override
    public void cancel() {//cancels async

        this.cancelled = true;

    }

    @Override
    public String getQuery() {
        return query;
    }

    @Override
    public void run() {

        if(PdfReaderActivity.getCurrentDocument() != null) {//has document

            PageView[] pages = PdfReaderActivity.getCurrentDocument().getPages();
            for(int i = 0; i < pages.length; i++) {

                if(cancelled) {
                    return;
                }

                //inform listener ASAP about progress
                if(listener != null) {
                    listener.onPageSearching(this, pages[i]);
                }

                List<SearchResult> fresult = provider.searchPage(i, query);
                results.addAll(fresult);

                if(listener != null && !cancelled) {
                    listener.onResultsFound(this, fresult);
                }

            }

            finished = true;

            if(listener != null && !cancelled) {
                listener.onSearchFinished(this, results);
            }

        }

    }

}
