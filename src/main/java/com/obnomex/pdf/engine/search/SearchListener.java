package com.obnomex.pdf.engine.search;

import com.obnomex.pdf.engine.PageView;

import java.util.List;

/**
 * Callbacks arrive on the search thread, not the UI thread.
 */
public interface SearchListener {

    /**
     * New results have arrived for a searched page
     *
     * @param task
     * @param result
     */
    void onResultsFound(SearchHandle task, List<SearchResult> result);

    /**
     * Called before the next page is searched
     *
     * @param task the reference to the async task
     * @param currentPage The current page
     */
    void onPageSearching(SearchHandle task, PageView currentPage);

    /**
     * Fired once the search is done, no more results pending
     * @param allResults
     */
    void onSearchFinished(SearchHandle task, List<SearchResult> allResults);

}
