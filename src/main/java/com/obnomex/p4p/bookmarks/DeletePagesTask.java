/*
 * Deletes a fixed set of cached pages off the UI thread. onPreExecute shows the optional progress
 * dialog; doInBackground deletes each page's file, removes the page from the PageStore singleton's
 * flat list and then calls PageStore.flush; onPostExecute dismisses the dialog. Without an
 * initialised PageStore the files are still deleted, but the list removal fails silently.
 */
package com.obnomex.p4p.bookmarks;

import android.app.Dialog;
import android.os.AsyncTask;

import java.util.Collection;
import java.util.Vector;

public final class DeletePagesTask extends AsyncTask
{

    @Override
    protected final Object doInBackground(Object obj[])
    {
        return deletePages();
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        if(progressDialog != null)
        {
            progressDialog.dismiss();
        }
    }

    @Override
    protected final void onPreExecute()
    {
        if(progressDialog != null)
        {
            progressDialog.show();
        }
    }

    private Void deletePages()
    {
        // A failure on one page is swallowed so the rest are still deleted. Pages leave the
        // store's flat list but not their PageGroup.
        for(int i = 0; i < pages.size(); i++)
        {
            try
            {
                CachedPage page = (CachedPage)pages.get(i);
                PageStore.getInstance();
                PageStore.deletePage(page);
                PageStore.getInstance().removePage(page);
            } catch(Throwable ignored)
            {
            }
        }

        PageStore.getInstance();
        PageStore.flush();
        return null;
    }

    public DeletePagesTask(Collection<CachedPage> pages, Dialog progressDialog)
    {
        callback = null;
        this.progressDialog = null;
        this.progressDialog = progressDialog;
        // The collection is copied, so later changes to the caller's collection don't affect this
        // run.
        this.pages = new Vector<CachedPage>(pages);
    }

    private DeleteCallback callback;
    private Dialog progressDialog;
    private Vector<CachedPage> pages;
}
