/*
 * Receives a page once LoadBitmapTask has finished decoding it; the call arrives on the UI thread.
 */
package com.obnomex.p4p.bookmarks;

public interface PageCallback
{

    public abstract boolean onBitmapLoaded(CachedPage page);
}
