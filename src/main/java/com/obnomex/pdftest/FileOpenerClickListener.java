/*
 * Open-button listener that builds a PDF reader intent for the activity's file, copies the
 * portrait and landscape checkbox states into the 50 zoom options, marks media present, titles it
 * with the absolute path and starts it.
 */
package com.obnomex.pdftest;

import android.view.View;

import com.obnomex.pdf.PdfIntentBuilder;
import com.obnomex.pdf.PdfReaderConfig;

final class FileOpenerClickListener implements View.OnClickListener {
	final FileOpenerActivity activity;

	FileOpenerClickListener(FileOpenerActivity activity) {

		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {

		
		PdfIntentBuilder builder = PdfReaderConfig.createIntentBuilder(activity, activity.file);
		
		builder.setPortrait50Zoom(activity.firstCheckBox.isChecked());
		builder.setLandscape50Zoom(activity.secondCheckBox.isChecked());
		builder.setHasMedia(true);
		
		builder.setTitle(activity.file.getAbsolutePath());
		
		builder.start();
	}
}
