package com.obnomex.pdf;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Shows the loading progress of the HTML5 view in its progress bar, hidden once the page is loaded.
 */
final class HtmlChromeClient extends WebChromeClient {
	final PdfHTML5Activity activity;

	HtmlChromeClient(final PdfHTML5Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void onProgressChanged(final WebView view, final int newProgress) {
		// Without a bar, progress is ignored.
		if (activity.progressBar != null) {
			activity.progressBar.setProgress(newProgress);
			// Progress runs from 0 to 100. The bar shows below 100 and hides at 100.
			activity.progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
		}
	}
}
