/*
 * Content listener given to the auto-download DataLoadTask in PdfTestApp.applyState: on a result
 * it passes the group's latest document and the result data to the app's sendProbe, with false.
 */
package com.obnomex.pdftest;

import com.obnomex.p4p.Result;
import com.obnomex.p4p.ContentInfo;
import com.obnomex.p4p.ContentListener;
import com.obnomex.p4p.appconfig.ProductGroup;

final class PdfDownloadCallback implements ContentListener {
	final PdfTestApp app;
	final ProductGroup productGroup;

	PdfDownloadCallback(PdfTestApp app, ProductGroup productGroup) {

		this.app = app;
		this.productGroup = productGroup;
	}

	@Override
	public final void onResult(Result<ContentInfo> result) {

		app.sendProbe(productGroup.getLatestDocument(), result.data, false);
	}
}
