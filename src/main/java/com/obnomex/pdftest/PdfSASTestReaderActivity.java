/*
 * Reader activity that, after each page loads, inserts a page after any loaded page of type 3
 * unless a custom page is already next, and builds every page fragment as a SASPageFragment with
 * fixed arguments.
 */
package com.obnomex.pdftest;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.SASPageFragment;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PdfViewPage;
import com.obnomex.pdf.engine.PdfViewPageFragment;

public class PdfSASTestReaderActivity extends PdfReaderActivity {

	@Override
	protected final void onPageLoaded(PdfViewPageFragment fragment, int index, int[] currentRevs, int[] currentTypes, int[] currentIds) {

		// Inserts a page after a page of type 3 unless a custom page is already there
		if (currentTypes[0] == 3 || (currentTypes.length == 2 && currentTypes[1] == 3)) {
			// Checking the next slot first means a custom page inserted there earlier is not
			// inserted again on later loads.
			PdfViewPage page = getPage(index + 1);
			if (page == null || !page.isCustom()) {

				// The new page reuses the last id from currentIds; e.g. ids {7, 9} give a page
				// holding only 9.
				insertPage(index + 1, new PdfViewPage(index + 1, new int[] { currentIds[currentIds.length - 1] }, null));
				restorePagePosition();
			}
		}

	}

	@Override
	protected final PageFragment createPageFragmentFor(int index, PdfViewPage page) {

		return new SASPageFragment(index, page, 35176, "TestSasFragment", 12167);
	}

}
