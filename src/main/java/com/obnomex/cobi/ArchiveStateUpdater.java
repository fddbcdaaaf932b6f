/*
 * UI-thread runnable posted by ArchiveItemHolder.onStarted. If the cell still shows this task's
 * download, it hides the progress, shows the new label and invalidates the whole grid so that the
 * cells rebind.
 */
package com.obnomex.cobi;

import android.view.View;

import com.obnomex.util.download.ZipTask;

final class ArchiveStateUpdater implements Runnable {

	final ArchiveItemHolder viewHolder;
	final ZipTask download;
	
	
	
	ArchiveStateUpdater(ArchiveItemHolder viewHolder, ZipTask download) {
		super();
		this.viewHolder = viewHolder;
		this.download = download;
	}



	@Override
	public void run() {
		if (download.getZip() == viewHolder.downloadState) {

			this.viewHolder.progressText.setVisibility(View.INVISIBLE);
			this.viewHolder.progressBar.setVisibility(View.INVISIBLE);
			this.viewHolder.newLabel.setVisibility(View.VISIBLE);
			
			this.viewHolder.activity.issueGrid.invalidateViews();
		}
	}

	
}
