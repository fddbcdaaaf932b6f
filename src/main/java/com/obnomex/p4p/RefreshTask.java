/*
 * Checks the device registration with the unregister URL and, when that succeeds, refreshes the
 * session. A valid refresh reports true. An invalid one is stored on the current state, reported
 * as false and its app id applied. A failed check reports false.
 */
package com.obnomex.p4p;

public final class RefreshTask extends ExecutorAsyncTask
{

	private String key;
	private RefreshCallback callback;

	public RefreshTask(String key, RefreshCallback callback)
	{
		super();
		this.callback = callback;
		this.key = key;
	}

	@Override
	protected final Object doInBackground(Object[] params)
	{
		Result r = PrintAboApi.checkRegistration(App.getInstance().getState().getMainJson().getUnregisterDeviceUrl(), key, Session.getInstance().getDeviceId());
		return r.success && ((UpdateResult) r.data).success ? App.getInstance().refreshSession(false) : null;
	}

	@Override
	protected final void onPostExecute(Object result)
	{

		final AppStatusInfo statusInfo = (AppStatusInfo) result;
		if (statusInfo == null)
		{
			callback.onRefreshed(false);
		}
		else
		{
			if (statusInfo.valid)
			{
				callback.onRefreshed(true);
			}
			else
			{
				App.getInstance().getState().refreshResult = statusInfo;
				callback.onRefreshed(false);
				App.getInstance().onSetResourceId(statusInfo.appId);
			}
		}
	}
}
