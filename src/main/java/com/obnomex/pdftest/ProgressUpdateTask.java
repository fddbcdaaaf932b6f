/*
 * Applies one progress report to an archive row on the UI thread, doing nothing if the row has
 * since been rebound to another job.
 */
package com.obnomex.pdftest;

import android.view.View;

import com.obnomex.R;
import com.obnomex.util.SizeFormatter;
import com.obnomex.util.download.ZipTask;

final class ProgressUpdateTask implements Runnable {
	final ArchivViewHolder holder;
	final ZipTask job;
	final int progress;
	final int max;

	ProgressUpdateTask(ArchivViewHolder holder, ZipTask job, int progress, int max) {
		this.holder = holder;
		this.job = job;
		this.progress = progress;
		this.max = max;
	}

	@Override
	public final void run() {
		if (job.getZip() == holder.job) {
			// Below max the text shows the value, e.g. 250 of 1000; at max or beyond, it is
			// hidden, the status bar is hidden too unless in select mode, and the background
			// becomes screen2.
			if (progress < max) {
				holder.progressText.setText(SizeFormatter
						.formatProgress(progress, max));
				holder.progressText.invalidate();
			} else {
				holder.progressText.setVisibility(View.INVISIBLE);
				if (!holder.fragment.selectionController.isSelectMode()) {
					holder.statusBar.setVisibility(View.INVISIBLE);
				}
				holder.statusBackground.setBackgroundResource(R.drawable.screen2);
				holder.statusBar.postInvalidate();
			}
			holder.progressBar.setMax(1000);
			// The bar reads the task's current progress, not the reported value, on the same scale
			// of 1000.
			holder.progressBar.setProgress(job.getProgress());
			holder.progressBar.invalidate();
		}
	}

}
