/*
 * Runs after init on its own thread: it updates the issue store from the current App state,
 * resumes downloads, and then shows the paywall.
 */
package com.obnomex.p4p;

final class PostInitThread extends Thread
{
	PostInitThread(AppInitTask task)
	{
		super();
		this.owner = task;
	}

	final AppInitTask owner;

	@Override
	public final void run()
	{
		System.currentTimeMillis();
		App.getInstance().getIssueStore().update(App.getInstance().getState());
		System.currentTimeMillis();
		App.getInstance().resumeDownloads();
		App.getInstance().showPaywall();
	}
}
