/*
 * Accepts a file name that starts with any of the given prefixes; an empty prefix array accepts
 * nothing.
 */
package com.obnomex.p4p.bookmarks;

import java.io.File;
import java.io.FilenameFilter;

final class PrefixFilter
        implements FilenameFilter
{

    @Override
    public final boolean accept(File dir, String name)
    {
        for(int i = 0; i < prefixes.length; i++)
        {
            if(name.startsWith(prefixes[i]))
            {
                return true;
            }
        }

        return false;
    }

    PrefixFilter(PageStore store1, String prefixes[])
    {
        store = store1;
        this.prefixes = prefixes;
    }

    final PageStore store;
    final String prefixes[];
}
