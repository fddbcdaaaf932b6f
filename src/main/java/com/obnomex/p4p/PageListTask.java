/*
 * Fetches the access list for the String given as the first execute argument. When the fetch
 * succeeds with at least one entry, it passes the entries to App.syncAbos in the background before
 * returning. The optional progress listener is shown before the run and hidden after it, and the
 * PageListener then gets the Result on the UI thread.
 */
package com.obnomex.p4p;

import com.obnomex.util.gui.StateListener;

import java.util.Vector;

public final class PageListTask extends ExecutorAsyncTask
{
	private StateListener progressDialog;
	private PageListener listener;

	public PageListTask(StateListener progressDialog, PageListener listener)
	{
		this.progressDialog = progressDialog;
		this.listener = listener;
	}

	@Override
	protected final Object doInBackground(Object[] params)
	{
		Result<Vector<PageEntry>> result = PrintAboApi.fetchAccessList(((String[]) params)[0]);

		if(result.success && result.data.size() > 0)
		{
			App.getInstance().syncAbos(result.data);
		}

		return result;
	}

	@Override
	protected  final void onPostExecute(Object result)
	{
        if(progressDialog != null) progressDialog.hideProgress();
        if (listener != null) listener.onPagesLoaded((Result<Vector<PageEntry>>) result);
	}

	@Override
	protected final void onPreExecute()
	{
		if(progressDialog != null) progressDialog.showProgress();
	}
}
