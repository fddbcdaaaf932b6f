/*
 * Fetches place access for a product group off the UI thread and hands the Result<ContentInfo> to
 * the ContentListener on the UI thread. A group with a non-negative parent id is swapped for its
 * parent, so the request uses the top-level id. The first execute argument must be a String[]; its
 * first element goes to the fetch.
 */
package com.obnomex.p4p;

import com.obnomex.util.gui.StateListener;
import com.obnomex.p4p.appconfig.ProductGroup;

public final class DataLoadTask extends ExecutorAsyncTask
{
	private ContentListener listener;
	private StateListener progressDialog;
	private ProductGroup request;
	public DataLoadTask(ProductGroup request, StateListener progressDialog, ContentListener listener)
	{
		this.listener = listener;
		this.progressDialog = null;
		if(request.getParentId() < 0) this.request = request;
		else this.request = request.getParent();
	}

	@Override
	protected final Object doInBackground(Object[] params)
	{
		return PrintAboApi.fetchPlaceAccess(request.getId(), ((String[]) params)[0]);
	}

	@Override
	protected final void onPostExecute(Object result)
	{
		Result<ContentInfo> info = (Result<ContentInfo>) result;
		if(listener != null) listener.onResult(info);
        if(progressDialog != null) progressDialog.hideProgress();
	}
	
	@Override
	protected final void onPreExecute()
	{
		if(progressDialog != null)
			progressDialog.showProgress();
	}
}
