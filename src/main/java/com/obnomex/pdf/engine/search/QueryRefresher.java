/*
 * Runs on the main thread. A query at least minQueryLength long clears the results and starts a
 * provider search; a shorter query keeps the old results and only refreshes the list.
 */
package com.obnomex.pdf.engine.search;

final class QueryRefresher implements Runnable {

    final SearchResultAdapter adapter;
    final String query;

    QueryRefresher(SearchResultAdapter adapter, String query) {
        this.adapter = adapter;
        this.query = query;
    }

    @Override
    public void run() {

        adapter.itemCount = adapter.results.size();
        if(query.length() >= adapter.minQueryLength) {

            adapter.itemCount = 0;
            adapter.results.clear();

            adapter.currentTask = adapter.provider.startSearch(query, adapter);

        }

        adapter.notifyDataSetChanged();

    }

}
