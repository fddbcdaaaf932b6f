/*
 * Button listener for the archive fragment's access-error dialog: pressing OK finishes the
 * fragment's hosting activity, whatever button index arrives.
 */
package com.obnomex.pdftest;

import android.content.DialogInterface;

final class ArchivOkFinishListener implements DialogInterface.OnClickListener {
	final PdfTestArchivFragment fragment;

	ArchivOkFinishListener(PdfTestArchivFragment fragment) {

		this.fragment = fragment;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {

		fragment.getActivity().finish();
	}
}
