/*
 * Searches page text using per-page JSON word indexes kept in a "wordindex" folder under the cache
 * directory and named by one-based page number. Each page's index is loaded the first time that
 * page is searched and is then kept for later queries. startSearch creates a SearchThread, which
 * calls searchPage once for each page.
 */
package com.obnomex.pdf.engine.search;

import android.util.Log;

import com.obnomex.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PageSource;
import com.obnomex.pdf.engine.PageView;
import com.obnomex.pdf.engine.PdfTextRect;
import com.obnomex.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Text-search provider backed by a per-page JSON word index.
 *
 */
public final class WordIndexSearchProvider implements SearchProvider {

    private File indexDir;
    private PageTextIndex[] pageIndexCache;
    private boolean available = false;

    private PageView[] pages;
    private int contextLength = 80;

    public WordIndexSearchProvider(File cacheDir, PageSource src) {

        try {

            pages = src.getPages();
            pageIndexCache = new PageTextIndex[pages.length];

            indexDir = new File(cacheDir, "wordindex");
            // The provider is available only if this folder exists and holds at least one JSON
            // file; any error during setup also marks it unavailable.
            available = indexDir.exists() && indexDir.isDirectory();

            //Check that index files exist
            if(available) {

                available = indexDir.listFiles(FileUtils.JSON_FILTER).length > 0;

            }

            contextLength = PdfReaderActivity.getInstance().getResources().getInteger(R.integer.p4pdf_search_index_context_length);

        } catch(Throwable e) {
            Log.e(this.getClass().getSimpleName(), "Error PdfServerWordIndexSearchProvider init", e);
            available = false;
        }

    }

    @Override
    public final SearchHandle startSearch(String newQuery, SearchListener listener) {
        return new SearchThread(this, newQuery, listener);
    }

    /**
     * Invoked from the {@link SearchThread}
     * @param idx
     * @param query
     * @return
     */
    public final List<SearchResult> searchPage(int idx, String query) {

        List<SearchResult> result = new ArrayList<SearchResult>();

        if(idx >= 0 && idx < pageIndexCache.length) {//exists

            if(pageIndexCache[idx] == null) {//not loaded yet
                // Page index 0 reads 1.json. A missing or unreadable file is cached as an empty
                // index, so it is not read again.
                pageIndexCache[idx] = PageTextIndex.load(new File(indexDir, (idx + 1) + ".json"));//if not found, an empty index is cached
            }

            PageTextIndex i = pageIndexCache[idx];

            final String lcQuery = query.toLowerCase();

            // Each hit becomes one result, and the next search starts at pos + 1, so overlapping
            // matches are all reported: "aa" in "aaa" is found at 0 and 1.
            int pos = i.text.indexOf(lcQuery);

            List<PdfTextRect> rects = new ArrayList<PdfTextRect>();
            while(pos >= 0) {

                rects.clear();

                int foundIdx = -1;
                // Picks the last word whose offset is not past pos. With offsets 0, 4 and 9 and
                // pos 6, the loop stops at t=2 and picks word 1. If pos is past every offset, the
                // last word is used.
                for(int t = 0; t < i.rects.length; t++) {

                    if(i.rects[t].textOffset > pos) {
                        if(t > 0) {
                            foundIdx = t - 1;
                        } else {
                            foundIdx = t;//fallback
                        } break;
                    }

                }

                if(foundIdx < 0) {
                    foundIdx = i.rects.length - 1;
                }

                //add found single page rect
                PdfTextRect rect = i.rects[foundIdx];

                int endAt = pos + query.length();//exclusive
                // Adds each following word that starts before the match end. With pos 6 and a
                // query of length 5 (end 11), the words at offsets 4 and 9 are added and the word
                // at 14 is not.
                while(rect.textOffset < endAt) {
                    rects.add(rect);

                    if(foundIdx+1 < i.rects.length) {
                        foundIdx++;
                        rect = i.rects[foundIdx];
                    } else {
                        break;
                    }

                }

                // The snippet is up to contextLength characters of the lowercased index text,
                // starting at the match and cut off at the end of the text.
                SearchResult res = new SearchResult(
                        query,
                        pos,
                        i.text.substring(pos, Math.min(pos + contextLength, i.text.length())),
                        pages[idx],
                        rects.toArray(new PdfTextRect[rects.size()]));

                pos = i.text.indexOf(lcQuery, pos + 1);

                result.add(res);

            }

        }

        return result;
    }

    @Override
    public final boolean isAvailable() {
        return available;
    }

}
