/*
 * Runs on the main thread and sets the list's row count to the number of results, plus one status
 * row while pages are pending or once the search is done, then notifies the list.
 */
package com.obnomex.pdf.engine.search;

final class CountRefresher implements Runnable {

    final SearchResultAdapter adapter;

    CountRefresher(SearchResultAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void run() {

        adapter.itemCount = adapter.results.size();

        if(adapter.searchDone || adapter.pendingPages != null) {
            adapter.itemCount++;//indicates number of results, or "searching..."
        }

        adapter.notifyDataSetChanged();

    }

}
