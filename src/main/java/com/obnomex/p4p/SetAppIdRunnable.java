/*
 * Passes the app id from an AppStatusInfo to App.onSetResourceId when run.
 */
package com.obnomex.p4p;

final class SetAppIdRunnable implements Runnable {

	final LoginAsyncTask task;
	final AppStatusInfo info;

	SetAppIdRunnable(LoginAsyncTask task, AppStatusInfo info) {
		this.task = task;
		this.info = info;
	}

	@Override
	public final void run() {
		App.getInstance().onSetResourceId(info.appId);
	}
}
