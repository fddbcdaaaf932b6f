/*
 * UI-thread runnable posted by ArchiveItemHolder.onProgress that updates one cell's progress text
 * and bar.
 */
package com.obnomex.cobi;

import android.view.View;

import com.obnomex.util.SizeFormatter;
import com.obnomex.util.download.ZipTask;

final class ArchiveProgressUpdater implements Runnable {

	final ArchiveItemHolder viewHolder;

	final ZipTask download;

	final int progress, maxProgress;

	ArchiveProgressUpdater(ArchiveItemHolder viewHolder, ZipTask download,
			int progress, int maxProgress) {
		this.viewHolder = viewHolder;
		this.download = download;
		this.progress = progress;
		this.maxProgress = maxProgress;
	}

	@Override
	public void run() {

		if (this.download.getZip() == this.viewHolder.downloadState) {
			/*
			 * call only if this item is assigned to the view / displayed
			 */
			if (this.progress < this.maxProgress) {
				this.viewHolder.progressText.setText(SizeFormatter.formatProgress(this.progress,
						this.maxProgress));
				this.viewHolder.progressText.invalidate();
			} else {
				/*
				 * progress complete --> release overlay unless in edit mode
				 */
				this.viewHolder.progressText.setVisibility(View.INVISIBLE);
				if(!this.viewHolder.activity.deleteHelper.isEditMode()) {
					this.viewHolder.overlay.setVisibility(View.INVISIBLE);
				}
				this.viewHolder.overlay.postInvalidate();
			}
			// The bar uses a scale of 1000 and reads the task's own getProgress, not the posted
			// value, so it shows the latest progress.
			this.viewHolder.progressBar.setMax(1000);
			
			this.viewHolder.progressBar.setProgress(download.getProgress());
			this.viewHolder.progressBar.invalidate();
		}
	}
}
