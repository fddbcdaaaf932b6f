/*
 * Starts the task with plain execute on API 10 and below, and otherwise on App.getExecutor.
 */
package com.obnomex.p4p;

import android.os.AsyncTask;
import android.os.Build;

public abstract class ExecutorAsyncTask<_PARAMS, _PROGRESS, _RESULT> extends AsyncTask<_PARAMS, _PROGRESS, _RESULT> {

	public final void executeTask(_PARAMS ... params) {
		if (Build.VERSION.SDK_INT <= 10)
			this.execute(params);
		else
			this.executeOnExecutor(App.getExecutor(), params);
	}
}
