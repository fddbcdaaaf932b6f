package com.obnomex.pdf;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Shows how many pages of the issue are there: a bar and a "pages/total" title. Either view may be
 * missing from the layout.
 */
final class ProgressIndicator {
	final ProgressBar bar;
	final TextView title;

	ProgressIndicator(final Activity activity, final int viewId, final int titleId) {
		// findViewById returns null when the layout has no such view; every method checks both
		// views for that.
		bar = (ProgressBar) activity.findViewById(viewId);
		title = (TextView) activity.findViewById(titleId);
	}

	/**
	 * Runs until the first progress arrives, for example while the document opens.
	 */
	final void start() {
		if (bar != null)
			bar.setIndeterminate(true);
	}

	final void setVisible(final boolean visible) {
		if (bar != null)
			bar.setVisibility(visible ? View.VISIBLE : View.GONE);
		if (title != null)
			title.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * @param totalPages pages of the issue
	 * @param lastAvailable pages there, counted from 1
	 */
	final void setProgress(final int totalPages, final int lastAvailable) {
		if (bar != null) {
			// This leaves the indeterminate mode set by start(). For example, 12 of 48 pages puts
			// the bar at a quarter and the title at "12/48".
			bar.setIndeterminate(false);
			bar.setMax(totalPages);
			bar.setProgress(lastAvailable);
		}
		if (title != null)
			title.setText(lastAvailable + "/" + totalPages);
	}
}
