/*
 * "Open" button listener of the archive long-press dialog: it opens the fragment's selectedItem at
 * page 0 with the zoom flags the dialog's checkboxes left set; the hosting activity must be a
 * PdfTestActivity.
 */
package com.obnomex.pdftest;

import android.content.DialogInterface;

final class ArchivOpenClickListener implements DialogInterface.OnClickListener {
	final PdfTestArchivFragment fragment;

	ArchivOpenClickListener(PdfTestArchivFragment fragment) {

		this.fragment = fragment;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {

		((PdfTestActivity) fragment.getActivity()).openIssue(fragment.selectedItem, 0, false, fragment.portraitZoom, fragment.landscapeZoom);
	}
}
