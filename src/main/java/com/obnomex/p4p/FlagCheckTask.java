/*
 * Checks a license key for this device against the reset URL taken from the main config. The
 * callback gets true only when the request and the returned login result both succeed.
 */
package com.obnomex.p4p;

public final class FlagCheckTask extends ExecutorAsyncTask
{

	private String key;
	private FlagCallback callback;

	public FlagCheckTask(String key, FlagCallback callback)
	{
		super();
		this.callback = callback;
		this.key = key;
	}

	@Override
	protected final Object doInBackground(Object[] params)
	{
		Result r = PrintAboApi.checkLicense(App.getInstance().getState().getMainJson().getResetAppIdUrl(), key, Session.getInstance().getDeviceId());
		return r.success && ((LoginResult) r.data).success ? Boolean.TRUE : Boolean.FALSE;
	}

	@Override
	protected final void onPostExecute(Object result)
	{

		final Boolean flag = (Boolean) result;
		callback.onFlagChecked(flag);
	}
}
