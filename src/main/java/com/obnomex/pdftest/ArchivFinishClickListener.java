/*
 * Negative-button listener for the archive fragment's load-error dialog: pressing "Ok" finishes
 * the fragment's hosting activity, whatever button index arrives.
 */
package com.obnomex.pdftest;

import android.content.DialogInterface;

final class ArchivFinishClickListener implements DialogInterface.OnClickListener {
	final PdfTestArchivFragment fragment;

	ArchivFinishClickListener(PdfTestArchivFragment fragment) {

		this.fragment = fragment;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {

		fragment.getActivity().finish();
	}
}
