/*
 * Cancel listener for the archive fragment's access-error dialog: cancelling the dialog finishes
 * the fragment's hosting activity.
 */
package com.obnomex.pdftest;

import android.content.DialogInterface;

final class ArchivCancelFinishListener implements DialogInterface.OnCancelListener {
	final PdfTestArchivFragment fragment;

	ArchivCancelFinishListener(PdfTestArchivFragment fragment) {

		this.fragment = fragment;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {

		fragment.getActivity().finish();
	}
}
