package com.obnomex.pdf.engine.search;

/**
 * Defines a search provider. The concrete implementation decides
 * if the provider can be used.
 *
 */
public interface SearchProvider {

    /**
     * Starts the search and returns a handle that identifies it in listener callbacks.
     */
    SearchHandle startSearch(String newQuery, SearchListener listener);

    /**
     * True, if the search provider is available
     *
     * @return
     */
    boolean isAvailable();

}
