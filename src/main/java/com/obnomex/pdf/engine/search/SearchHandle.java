package com.obnomex.pdf.engine.search;

/**
 * Handles are compared by identity to tell the current search from older ones.
 */
public interface SearchHandle {

    /**
     * Cancel the search
     */
    void cancel();

    /**
     * Get the query being executed
     * @return current query
     */
    String getQuery();

}
