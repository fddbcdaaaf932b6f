/*
 * Cancel listener for the archive fragment's load-error dialog: cancelling the dialog, for example
 * with Back, finishes the hosting activity.
 */
package com.obnomex.pdftest;

import android.content.DialogInterface;

final class ArchivFinishCancelListener implements DialogInterface.OnCancelListener {
	final PdfTestArchivFragment fragment;

	ArchivFinishCancelListener(PdfTestArchivFragment fragment) {

		this.fragment = fragment;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {

		fragment.getActivity().finish();
	}
}
