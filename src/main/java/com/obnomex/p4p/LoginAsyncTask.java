/*
 * Runs a login check off the UI thread. Progress is shown before the work and hidden after it. The
 * work either refreshes the session, when config data is loaded, or processes the stored state,
 * and the listener then gets a success flag.
 */
package com.obnomex.p4p;

import com.obnomex.util.gui.StateListener;

public final class LoginAsyncTask extends ExecutorAsyncTask<Object, Integer, Object> {

	private LoginResultListener listener;
	private StateListener dialog;

	public LoginAsyncTask(LoginResultListener listener, StateListener dialog) {
		this.listener= listener;
		this.dialog= dialog;
	}

	// result codes: 0 = success, 1 = failure, 2 = app id changed
	@Override
	protected final Object doInBackground(Object ... voids) {
		int result= 1;
		App.getInstance().flushInappMessages(false);
		// A null refresh, or one that is neither valid nor app-changed, falls through and returns
		// the initial 1.
		if (AppConfig.dataLoaded) {
			AppStatusInfo ai= App.getInstance().refreshSession(true);
			if (ai != null) {// OK
				if (ai.valid) return 0;

				else if (ai.appChanged) {
					App.getInstance().getState().refreshResult = ai;
					// With no activity, the new id is applied directly on this background thread
					// instead of on the UI thread.
					if (App.getInstance().getActivity() != null) {
						App.getInstance().getActivity().runOnUiThread(new SetAppIdRunnable(this, ai));
					}
					else App.getInstance().onSetResourceId(ai.appId);
					return 2;
				}
			}} else {
				boolean result2= App.getInstance().processState(App.getInstance().getState(), App.getInstance().getIssueStore(), App.getInstance().getDownloadStore(), true, true);
				if (result2) result= 0;
			}

		return result;
	}

	@Override
	protected final void onPostExecute(Object ir) {
		final int r= (Integer)ir;
		if (dialog!=null)
			dialog.hideProgress();

		// Code 2 sends nothing to the listener, but progress is still hidden.
		if (r != 2) {
			if (listener!=null) listener.onResult(r == 0);
		}
	}

	@Override
	protected final void onPreExecute() {
		if (dialog!=null)
			dialog.showProgress();
	}
}
