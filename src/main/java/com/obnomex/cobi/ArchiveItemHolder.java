/*
 * Holds the views of one archive grid cell and binds an issue to them, choosing labels, overlay
 * and progress display from the issue's download state. It also listens to the issue's download
 * task and to thumbnail loading. Download callbacks are forwarded to the UI thread as
 * ArchiveStateUpdater or ArchiveProgressUpdater runnables, which first check that the cell still
 * shows the same download. Because cells are recycled, bindItem overwrites item, coverRequest and
 * downloadState on each call.
 */
package com.obnomex.cobi;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnomex.cobispiele.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.appconfig.IssueChanges;
import com.obnomex.util.SizeFormatter;
import com.obnomex.util.thumbs.Thumb;
import com.obnomex.util.thumbs.ThumbFilter;
import com.obnomex.util.thumbs.ThumbsManager;
import com.obnomex.util.download.ZipDirectory;
import com.obnomex.util.download.ZipTask;
import com.obnomex.util.download.ZipTaskProgressListener;

final class ArchiveItemHolder implements ZipTaskProgressListener, ThumbFilter {
	final ArchiveActivity activity;

	
	
	IssueChanges item;

	/**
	 * Compared by identity in the updaters, to tell whether a late download callback still belongs
	 * to this cell.
	 */
	ZipDirectory downloadState;

	/**
	 * The latest thumb request; accept ignores any thumb that is not this one.
	 */
	Thumb coverRequest;
	
	ImageView coverImage;

	ImageView delMarkImage;

	TextView progressText, detailsText;

	View overlay, newLabel, updateLabel;

	ProgressBar progressBar;

	ArchiveItemHolder (ArchiveActivity activity, View row) {
		super();

		this.activity = activity;
		
		this.coverImage = (ImageView) row
				.findViewById(R.id.archItemCoverImageView);
		this.delMarkImage = (ImageView) row
				.findViewById(R.id.archItemDelMarkImageView);
		this.progressText = (TextView) row
				.findViewById(R.id.archItemProgressText);
		this.detailsText = (TextView) row
				.findViewById(R.id.archItemDetailsTextView);
		this.overlay = row.findViewById(R.id.archItemOverlay);
		this.newLabel = row.findViewById(R.id.archItemNewLabel);
		this.updateLabel = row.findViewById(R.id.archItemUpdateLabel);
		this.progressBar = (ProgressBar) row
				.findViewById(R.id.archItemProgressBar);
	}

	
	
	/**
	 * Binds an issue to this holder (used to recycle item views)
	 */
	void bindItem(IssueChanges item) {
		
		
		this.item = item;

		this.detailsText.setText(String.format(activity.descTemplate,
				ArchiveActivity.dateFormat.format(this.item.getReleaseDate()), SizeFormatter.formatSize(item.getPdfSize())));

		// request cover thumb
		this.coverRequest = ThumbsManager.getInstance().getThumb2(
				this.item.getBasePath(false),Long.toString(this.item.getPdfUpdate().getTime()),
				this);

		final Bitmap b = this.coverRequest.getBitmap2();
		if (b == null) {

			// Clears a cover left from this recycled cell's previous issue until accept delivers
			// the new bitmap.
			this.coverImage.setImageBitmap(null);
		} else {

			this.coverImage.setImageBitmap(b);

		}

		// determine state
		this.downloadState = App.getInstance().createDownloadTask(this.item);

		// disable "update available" label
		this.updateLabel.setVisibility(View.INVISIBLE);
		switch (this.downloadState.getState()) {
			// not downloaded
			case 0:
			{

				this.progressText.setVisibility(View.INVISIBLE);
				this.progressBar.setVisibility(View.INVISIBLE);
				this.newLabel.setVisibility(View.VISIBLE);
				this.overlay.setVisibility(View.VISIBLE);

				if(this.activity.deleteHelper.isEditMode()) {
					this.delMarkImage.setVisibility(View.VISIBLE);
					this.delMarkImage.setEnabled(this.activity.deleteHelper
							.isSelected(this.item));
				} else {

					this.delMarkImage.setVisibility(View.INVISIBLE);
				}
				
				break;
			}
			// download in progress
			case 1:
			case 2:{

					// Registers this holder for the running task's start and progress callbacks.
					// The text shows progress on a scale of 1000, the same maximum the progress
					// updater uses.
					final ZipTask task = this.downloadState.acquireTask(true);
						task.addProgressListener(this);


						this.newLabel.setVisibility(View.INVISIBLE);

						this.progressText.setText(SizeFormatter.formatProgress(task
								.getProgress(), 1000));						
						this.progressText.setVisibility(View.VISIBLE);
						this.progressBar.setVisibility(View.VISIBLE);
						this.overlay.setVisibility(View.VISIBLE);

						if(this.activity.deleteHelper.isEditMode()) {
							this.delMarkImage.setVisibility(View.VISIBLE);
							this.delMarkImage.setEnabled(this.activity.deleteHelper
									.isSelected(this.item));
						} else {

							this.delMarkImage.setVisibility(View.INVISIBLE);
						}

				break;
			}
			// downloaded
			case 3: {

				
				this.progressText.setVisibility(View.INVISIBLE);
				this.progressBar.setVisibility(View.INVISIBLE);
				
				if (this.item.hasChanges()) {
					// update available: show the update label over the cover
					this.newLabel.setVisibility(View.INVISIBLE);
					this.updateLabel.setVisibility(View.VISIBLE);
					
					this.overlay.setVisibility(View.VISIBLE);
				} else {

					// Downloaded and unchanged, so no overlay is drawn over the cover.
					this.overlay.setVisibility(View.INVISIBLE);
				}
				
				
				if(this.activity.deleteHelper.isEditMode()) {
					this.delMarkImage.setVisibility(View.VISIBLE);
					this.delMarkImage.setEnabled(this.activity.deleteHelper
							.isSelected(this.item));
				} else {

					this.delMarkImage.setVisibility(View.INVISIBLE);
				}
				
				break;
			}
		}
	}

	@Override
	public void onStarted(final ZipTask task) {

		this.activity.runOnUiThread(new ArchiveStateUpdater(this, task));
	}

	@Override
	public void onProgress(final ZipTask task, int bytes, int max) {

		// The reported max is replaced by 1000, so the updater treats a value of 1000 or more as
		// complete.
		this.activity.runOnUiThread(new ArchiveProgressUpdater(this, task, bytes,
				1000));
	}

	@Override
	public boolean accept(Thumb thumb) {

		if (this.coverRequest == thumb) {
			final Bitmap b = this.coverRequest.getBitmap2();
			if (b != null) {
				this.coverImage.setImageBitmap(b);
			}
			return true;
		} else {
			return false;
		}
	}

	
}
