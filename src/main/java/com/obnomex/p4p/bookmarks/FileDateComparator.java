/*
 * Compares two files by last-modified time; PageStore.scan sorts its directory listing with it.
 */
package com.obnomex.p4p.bookmarks;

import java.io.File;
import java.util.Comparator;

// Orders files newest first
final class FileDateComparator
        implements Comparator
{

    @Override
    public final int compare(Object obj, Object obj1)
    {
        File f1 = (File)obj, f2 = (File)obj1;
        Long t1 = f1.lastModified(), t2 = f2.lastModified();
        // The arguments are swapped so that the larger lastModified sorts first. Missing files
        // report 0 and therefore sort last.
        return t2.compareTo(t1);
    }

    FileDateComparator(PageStore store1)
    {
        store = store1;
    }

    final PageStore store;
}
