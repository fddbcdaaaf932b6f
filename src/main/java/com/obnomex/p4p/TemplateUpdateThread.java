/*
 * Refreshes the reader's HTML templates in the background, first the main template zip from the
 * current config and then the one for the product group it was given. A target is downloaded when
 * its lastModified is older than the server time, and after a successful unzip it is stamped with
 * that time, so the next run skips it. A failed download deletes the target only while the network
 * is up, so the old copy is kept when offline.
 */
package com.obnomex.p4p;

import android.util.Log;

import com.obnomex.p4p.appconfig.ProductGroup;
import com.obnomex.pdf.PdfReaderConfig;
import com.obnomex.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TemplateUpdateThread extends Thread
{
	public static final String TAG = TemplateUpdateThread.class.getSimpleName();
	List<TemplateEntry> entries = new ArrayList<TemplateEntry>();
	List<ProductGroup> sources = new ArrayList<ProductGroup>(1);

	public TemplateUpdateThread(ProductGroup group)
	{
		sources.add(group);
	}

	@Override
	public void run()
	{
		// Waits through up to maxRetries one-second sleeps for a network; for example, with 5
		// retries at most about 5 seconds pass before it gives up.
		int retries = AppConfig.maxRetries;
		while (retries > 0 && !Session.isNetworkAvailable())
		{
			retries--;
			try
			{
				Thread.sleep(1000);
			}
			catch (Throwable ignored)
			{
			}
		}
		if (!Session.isNetworkAvailable())
		{
			Log.e(TAG, "Cannot update AvHtmlTemplates - no network..");
		}
		else
		{
			try
			{
				// Without a state or a main config, only the product group templates are checked.
				if (App.getInstance().getState() != null && App.getInstance().getState().getMainJson() != null)
				{
					final com.obnomex.p4p.appconfig.AppConfig mainJson = App.getInstance().getState().getMainJson();
					if (mainJson.getAvTemplateZipUrl() != null)
					{
						File file = PdfReaderConfig.getTemplateDirectory();
						if (file.lastModified() < mainJson.getAvTemplateZipModifiedTime())
						{
							if (FileUtils.downloadAndUnzip(mainJson.getAvTemplateZipUrl(), file, true))
								file.setLastModified(mainJson.getAvTemplateZipModifiedTime());
							else if (Session.isNetworkAvailable())
								FileUtils.deleteRecursive(file);
						}
					}
				}
			}
			catch (Throwable ignored)
			{
				Log.e(TAG, "Error processing Main AvHtmlTemplate", ignored);
			}
			for (ProductGroup p : sources)
			{
				// Groups without a URL or a date are skipped, so e.modified below is never null.
				if (p.getAvTemplateUrl() != null && p.getAvTemplateModified() != null)
					entries.add(new TemplateEntry(this, p));
			}
			boolean download;
			for (TemplateEntry e : entries)
			{
				try
				{
					download = e.file.lastModified() < e.modified.getTime();
					if (download)
					{
						if (FileUtils.downloadAndUnzip(e.url, e.file, true))
						{
							e.file.setLastModified(e.modified.getTime());
							Log.i(TAG, "Downloaded AvHtmlTemplate for " + e.title);
						}
						else
						{
							Log.e(TAG, "Error downloading AvHtmlTemplate for " + e.title);
							if (Session.isNetworkAvailable())
								FileUtils.deleteRecursive(e.file);
						}
					}
				}
				catch (Throwable any)
				{
					Log.e(TAG, "Error processing AvHtmlTemplate for " + e.title, any);
				}
			}
		}
	}
}
