/*
 * Runs on the UI thread after a row's download task reports its start; if the task still belongs
 * to the job that row shows, it hides the progress widgets, shows the placeholder and redraws the
 * grid.
 */
package com.obnomex.pdftest;

import android.view.View;

import com.obnomex.util.download.ZipTask;

final class CompletionTask implements Runnable {
	final ArchivViewHolder holder;
	final ZipTask job;

	CompletionTask(ArchivViewHolder holder, ZipTask job) {
		this.holder = holder;
		this.job = job;
	}

	@Override
	public final void run() {
		if (job.getZip() == holder.job) {
			holder.progressText.setVisibility(View.INVISIBLE);
			holder.progressBar.setVisibility(View.INVISIBLE);
			holder.placeholder.setVisibility(View.VISIBLE);
			holder.fragment.gridView.invalidateViews();
		}
	}
}
