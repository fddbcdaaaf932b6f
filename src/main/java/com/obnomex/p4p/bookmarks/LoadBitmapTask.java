/*
 * Decodes a page's bitmap on a worker thread, stores it in the page, then notifies the listener on
 * the UI thread.
 */
package com.obnomex.p4p.bookmarks;

import android.os.AsyncTask;

final class LoadBitmapTask extends AsyncTask
{

    @Override
    protected final Object doInBackground(Object obj[])
    {
        // decodeBitmap and recycleBitmap are both synchronized on the page.
        page.bitmap = page.decodeBitmap();
        return null;
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        // The listener's return value is ignored.
        listener.onBitmapLoaded(page);
    }

    public LoadBitmapTask(CachedPage page, PageCallback listener)
    {
        super();
        this.page = page;
        this.listener = listener;
    }

    final CachedPage page;
    private PageCallback listener;
}
