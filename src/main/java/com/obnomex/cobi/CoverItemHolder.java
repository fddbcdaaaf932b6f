/*
 * Holds the views of one cover in the issue flow and keeps them in step with the cover thumbnail
 * and the issue's download. bind sets the title and requests the thumbnail with this holder as the
 * filter. When the download is running, it also registers as a progress listener and shows the
 * overlay. accept and onProgress act only on the thumbnail request or download this holder
 * currently points at, then refresh the cover through setSelection(position). The adapter assigns
 * the view fields and position before calling bind.
 */
package com.obnomex.cobi;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.appconfig.Issue;
import com.obnomex.util.SizeFormatter;
import com.obnomex.util.download.ZipDirectory;
import com.obnomex.util.download.ZipTask;
import com.obnomex.util.download.ZipTaskProgressListener;
import com.obnomex.util.thumbs.Thumb;
import com.obnomex.util.thumbs.ThumbFilter;
import com.obnomex.util.thumbs.ThumbsManager;

final class CoverItemHolder implements ZipTaskProgressListener, ThumbFilter {

    private CoverListAdapter owner;
    ImageView coverView;
    TextView titleView;
    View progressOverlay;
    ProgressBar progressBar;
    TextView progressText;
    Issue issue;
    ZipDirectory download;
    Thumb coverRequest;
    /**
     * Adapter position, set before each bind, used to refresh this cover.
     */
    int position;

    final MainActivity activity;

    CoverItemHolder(MainActivity activity, CoverListAdapter owner) {
        this.activity = activity;
        this.position = 0;
        this.owner = owner;
    }

    public final void bind(Issue issue) {

        this.issue = issue;

        // Only the landscape layout has a title view; portrait holders leave it null.
        if (titleView != null) {
            titleView.setText(String.format(activity.dateTemplate, activity.dateFormat.format(this.issue.getReleaseDate())));
        }

        // The thumbnail key pairs the issue's base path with the PDF update time in milliseconds,
        // so a different update time gives a different request.
        coverRequest = ThumbsManager.getInstance().getThumb2(this.issue.getBasePath(false),
                Long.toString(this.issue.getPdfUpdate().getTime()), this);
        Bitmap b = coverRequest.getBitmap2();
        if (b != null) {
            coverView.setImageBitmap(b);
        }
        download = App.getInstance().createDownloadTask(this.issue);
        // states 1 and 2: download running, show its progress
        if (download.getState() == 1 || download.getState() == 2) {

            ZipTask task = download.acquireTask(true);
            task.addProgressListener(this);

            // Progress is on a 0 to 1000 scale. Example: a task progress of 250 is formatted
            // against 1000 and puts the bar at 250 of 1000.
            progressText.setText(SizeFormatter.formatProgress(task.getProgress(), 1000));
            progressBar.setMax(1000);
            progressBar.setProgress(task.getProgress());

            progressText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            progressOverlay.setVisibility(View.VISIBLE);
        } else {
            progressOverlay.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public final void onStarted(ZipTask task) {
        // Start hides the overlay; later progress calls show it again.
        progressOverlay.setVisibility(View.INVISIBLE);
        activity.coverAdapter.setSelection(position);
    }

    @Override
    public final void onProgress(ZipTask task, int state, int total) {
        // Callbacks for a download this holder no longer shows, after it was rebound, are ignored.
        if (task.getZip() == download) {
            // Values below 1000 keep the overlay visible; 1000, the top of the scale, hides it.
            if (state < 1000) {
                progressText.setText(SizeFormatter.formatProgress(state, 1000));

                progressText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                progressOverlay.setVisibility(View.VISIBLE);
            } else {
                progressOverlay.setVisibility(View.INVISIBLE);
            }
            progressBar.setMax(1000);
            progressBar.setProgress(task.getProgress());
            activity.coverAdapter.setSelection(position);
        }
    }

    @Override
    public final boolean accept(Thumb thumb) {
        // Returns true for its own request even when no bitmap is ready yet.
        if (coverRequest == thumb) {
            Bitmap b = coverRequest.getBitmap2();
            if (b != null) {
                coverView.setImageBitmap(b);
                owner.setSelection(position);
            }
            return true;
        }
        return false;
    }

}
