/*
 * A page for files whose name starts with '.', which is the kind PageStore writes itself; its kind
 * is always '.'.
 */
package com.obnomex.p4p.bookmarks;

import java.io.File;

public final class DefaultPage extends CachedPage
{

    protected DefaultPage(File f, PageStore store)
    {
        super(f, store);
    }

    @Override
    public final char getKind()
    {
        return '.';
    }

}
