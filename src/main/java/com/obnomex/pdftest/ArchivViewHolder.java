/*
 * Holds the widgets of one archive grid row and fills them from an issue: name, release date and
 * PDF size text, a thumbnail, and status views chosen by the state of the issue's download job. In
 * states 1 and 2 the holder registers as progress listener on the job's task, and its callbacks
 * post CompletionTask or ProgressUpdateTask to the UI thread. Rows are recycled, so imageLoad and
 * job record what the row currently shows, and late thumbnail or download callbacks compare
 * against them before touching widgets.
 */
package com.obnomex.pdftest;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnomex.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.appconfig.IssueChanges;
import com.obnomex.util.SizeFormatter;
import com.obnomex.util.download.ZipDirectory;
import com.obnomex.util.download.ZipTask;
import com.obnomex.util.download.ZipTaskProgressListener;
import com.obnomex.util.thumbs.Thumb;
import com.obnomex.util.thumbs.ThumbFilter;
import com.obnomex.util.thumbs.ThumbsManager;

final class ArchivViewHolder implements ZipTaskProgressListener, ThumbFilter {
	final PdfTestArchivFragment fragment;

	ImageView thumbnail;
	View placeholder;
	ImageView checkMark;
	View readyBadge;
	TextView progressText;
	TextView infoText;
	ProgressBar progressBar;
	View statusBar;
	View statusBackground;

	ArchivViewHolder(final PdfTestArchivFragment fragment, View view) {
		this.fragment = fragment;

		this.thumbnail = (ImageView)view.findViewById(R.id.thumbnail);
		this.checkMark = (ImageView)view.findViewById(R.id.check_mark);
		this.progressText = (TextView)view.findViewById(R.id.progress_text);
		this.infoText = (TextView)view.findViewById(R.id.info_text);
		this.statusBar = view.findViewById(R.id.status_bar);
		this.placeholder = view.findViewById(R.id.placeholder);
		this.readyBadge = view.findViewById(R.id.ready_badge);
		this.progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
		this.statusBackground = view.findViewById(R.id.status_background);
	}

	IssueChanges item;

	/**
	 * Thumb requested by the latest bind; accept compares against it so an image loaded for an
	 * earlier item of this recycled row is ignored.
	 */
	Thumb imageLoad;

	final void bind(IssueChanges item) {
		this.item = item;

		this.infoText.setText(this.item.getName() + '\n' +
				PdfTestArchivFragment.dateFormat.format(this.item.getReleaseDate()) +
				" / " + SizeFormatter.formatSize(item.getPdfSize()));

		this.imageLoad =
				ThumbsManager.getInstance().getThumb2(this.item.getBasePath(false), Long.toString(this.item.getPdfUpdate().getTime()), this);
		Bitmap bitmap = this.imageLoad.getBitmap2();
		// A missing bitmap clears the image, so a recycled row does not keep showing the previous
		// item's thumbnail.
		if (bitmap == null) {
			this.thumbnail.setImageBitmap(null);
		} else {
			this.thumbnail.setImageBitmap(bitmap);
		}

		App app = App.getInstance();
		// Replaced on every bind; the posted runnables compare their task's zip with this field
		// and drop updates meant for an earlier item.
		job = app.createDownloadTask(this.item);
		// Hidden up front, because only the state 3 branch with changes shows it again.
		this.readyBadge.setVisibility(View.INVISIBLE);
		switch (job.getState()) {
			case 0:
				this.progressText.setVisibility(View.INVISIBLE);
				this.progressBar.setVisibility(View.INVISIBLE);
				this.placeholder.setVisibility(View.VISIBLE);
				this.statusBar.setVisibility(View.INVISIBLE);
				checkMark.setVisibility(View.INVISIBLE);
				this.statusBackground.setBackgroundResource(R.drawable.screen);
				break;
			case 1:
			case 2: {
				// The listener is added on each bind that lands in this state.
				ZipTask downloadTask = job.acquireTask(true);
				downloadTask.addProgressListener(this);
				this.placeholder.setVisibility(View.INVISIBLE);
				// progress is counted in thousandths
				this.progressText.setText(SizeFormatter.formatProgress(downloadTask.getProgress(), 1000));
				this.progressText.setVisibility(View.VISIBLE);
				this.progressBar.setVisibility(View.VISIBLE);
				this.statusBar.setVisibility(View.VISIBLE);
				if (fragment.selectionController.isSelectMode()) {
					checkMark.setVisibility(View.VISIBLE);
					checkMark.setEnabled(fragment.selectionController.isSelected(this.item));
				} else {
					checkMark.setVisibility(View.INVISIBLE);
				}
				this.statusBackground.setBackgroundResource(R.drawable.screen);
			}
			break;
			case 3:
				this.progressText.setVisibility(View.INVISIBLE);
				this.progressBar.setVisibility(View.INVISIBLE);
				// Without changes, the placeholder keeps whatever visibility an earlier bind gave
				// it, and the row switches to the screen2 background.
				if (this.item.hasChanges()) {
					placeholder.setVisibility(View.INVISIBLE);
					this.readyBadge.setVisibility(View.VISIBLE);
					this.statusBar.setVisibility(View.VISIBLE);
					this.statusBackground.setBackgroundResource(R.drawable.screen);
				} else {
					this.statusBar.setVisibility(View.INVISIBLE);
					this.statusBackground.setBackgroundResource(R.drawable.screen2);
				}
				if (fragment.selectionController.isSelectMode()) {
					checkMark.setVisibility(View.VISIBLE);
					checkMark.setEnabled(fragment.selectionController.isSelected(this.item));
				} else {
					checkMark.setVisibility(View.INVISIBLE);
				}

				break;
		}
	}

	ZipDirectory job;

	@Override
	public final void onStarted(final ZipTask task) {
		// Listener calls can arrive off the UI thread, so widget work is posted to it.
		fragment.getActivity().runOnUiThread(new CompletionTask(this, task));
	}

	@Override
	public final void onProgress(ZipTask task, final int progress, int total) {
		// The total argument is not used; the reported progress is measured against a fixed max of
		// 1000.
		fragment.getActivity()
				.runOnUiThread(new ProgressUpdateTask(this, task, progress, 1000));
	}

	@Override
	public final boolean accept(Thumb file) {
		boolean result;
		// Only the Thumb from the latest bind updates the image; returns whether it matched.
		if (this.imageLoad == file) {
			Bitmap bitmap = this.imageLoad.getBitmap2();
			if (bitmap != null) {
				this.thumbnail.setImageBitmap(bitmap);
			}
			result = true;
		} else {
			result = false;
		}
		return result;
	}
}
