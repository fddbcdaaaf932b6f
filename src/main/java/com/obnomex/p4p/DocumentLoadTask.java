/*
 * Queries the payment status for a page id and the device id, using the register URL from the
 * current main config. For an active shelf it sets the app id and applies the shelves to the App
 * state and stores. The ShelfInfo, or null on failure, is passed to the callback.
 */
package com.obnomex.p4p;

public final class DocumentLoadTask extends ExecutorAsyncTask
{

	private String pageId;
	private DocumentLoadCallback callback;

	public DocumentLoadTask(String pageId, DocumentLoadCallback callback)
	{
		super();
		this.callback = callback;
		this.pageId = pageId;
	}

	@Override
	protected final Object doInBackground(Object[] params)
	{
		Result result = PrintAboApi.fetchPaymentStatus(App.getInstance().getState().getMainJson().getRegisterDeviceUrl(), pageId, Session.getInstance().getDeviceId());
		if (result.success)
		{
			if (((ShelfInfo) result.data).active)
			{
				Session.getInstance().setAppId(((ShelfInfo) result.data).name);
				App.getInstance().applyState(((ShelfInfo) result.data).shelves, App.getInstance().getState(), App.getInstance().getIssueStore(), App.getInstance().getDownloadStore(), false, true);
			}
			return (ShelfInfo) result.data;
		}

		return null;
	}

	@Override
	protected final void onPostExecute(Object result)
	{

		final ShelfInfo shelfInfo = (ShelfInfo) result;
		callback.onDocumentLoaded(shelfInfo);

	}
}
