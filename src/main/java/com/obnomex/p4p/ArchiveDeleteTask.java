/*
 * Deletes a set of issues in the background: their files, subscriptions, store entries, download
 * tasks and page store groups, and it rescans the page store after the files are gone. An optional
 * dialog is shown before the work and dismissed after it, and the same issue list is then posted
 * as "evArchivDeleteTaskDone".
 */
package com.obnomex.p4p;

import android.app.Dialog;
import android.os.AsyncTask;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.appconfig.Issue;
import com.obnomex.p4p.bookmarks.PageStore;

import java.util.Collection;
import java.util.Vector;

public final class ArchiveDeleteTask extends AsyncTask
{
	protected Vector<Issue> items;
	protected Dialog dialog = null;
	protected boolean archiveFlag;
	protected DeleteTaskListener listener = null;

	public ArchiveDeleteTask(Collection<Issue> items, Dialog dlg)
	{
		this(items, dlg, false);
	}

	private ArchiveDeleteTask(Collection<Issue> items, Dialog dlg, boolean silent)
	{
		super();

		this.dialog = dlg;
		// The Vector constructor copies the caller's collection, so later changes to that
		// collection do not affect the deletion.
		this.items = new Vector<Issue>(items);
		archiveFlag = false;
	}

	private Void deleteArchives()
	{
		App.getInstance().getDownloadStore().deleteFiles(items, this.archiveFlag);
		if (PageStore.getInstance() != null)
		{
			PageStore.getInstance().scan();
		}

		App.getInstance().getDownloadStore().removeSubscriptions(items);
		App.getInstance().getIssueStore().removeIssues(items);
		// Each issue is handled in its own try block, so a failure on one issue does not stop the
		// rest.
		for (int i = 0; i < items.size(); i++)
		{
			try
			{
				final Issue itm = items.get(i);
				App.getInstance().createDownloadTask(itm).delete();
				if (PageStore.getInstance() != null)
				{
					PageStore.getInstance().removeGroup(itm.getIssueId());
				}
			}
			catch (Throwable ignored)
			{
			}
		}
		return null;
	}

	@Override
	protected final Object doInBackground(Object[] params)
	{
		return deleteArchives();
	}

	@Override
	protected final void onPostExecute(Object result)
	{
		if (dialog != null)
			dialog.dismiss();

		EventBus.post("evArchivDeleteTaskDone", items);
	}

	@Override
	protected final void onPreExecute()
	{
		if (dialog != null)
			dialog.show();
	}
}
