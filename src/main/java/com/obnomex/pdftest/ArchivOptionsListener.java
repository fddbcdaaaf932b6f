/*
 * Checkbox listener of the archive long-press dialog: item 0 sets the fragment's portraitZoom and
 * item 1 its landscapeZoom, which the Open button reads later; other indexes change nothing.
 */
package com.obnomex.pdftest;

import android.content.DialogInterface;

final class ArchivOptionsListener implements DialogInterface.OnMultiChoiceClickListener {
	final PdfTestArchivFragment fragment;

	ArchivOptionsListener(PdfTestArchivFragment fragment) {

		this.fragment = fragment;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which, boolean isChecked) {

		switch (which) {
		case 0:
			fragment.portraitZoom = isChecked;
			break;
		case 1:
			fragment.landscapeZoom = isChecked;
			break;
		}
	}
}
