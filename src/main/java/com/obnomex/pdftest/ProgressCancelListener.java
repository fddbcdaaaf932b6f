/*
 * Cancel listener for PdfTestActivity's loading dialog: cancelling it finishes the activity
 * without a closing animation through isHelloFullScreen.
 */
package com.obnomex.pdftest;

import android.content.DialogInterface;

final class ProgressCancelListener implements DialogInterface.OnCancelListener {
	final PdfTestActivity activity;

	ProgressCancelListener(PdfTestActivity activity) {

		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {

		activity.isHelloFullScreen();
	}
}
