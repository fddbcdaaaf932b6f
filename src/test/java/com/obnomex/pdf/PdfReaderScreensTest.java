/*
 * Opens the PDF reader on generated PDFs under PdfTestApp and follows it into its other screens:
 * the page index grid, an HTML5 widget, an article view with size variants, and an inserted ad
 * page. Each test stores its reader in the shared field so that tearDown closes it even after a
 * failed assertion. The media tests write a media.json next to the PDF, and the reader builds its
 * content index from that file.
 */
package com.obnomex.pdf;

import static com.obnomex.pdf.ReaderTestSupport.close;
import static com.obnomex.pdf.ReaderTestSupport.openReader;
import static com.obnomex.pdf.ReaderTestSupport.waitFor;
import static com.obnomex.pdf.ReaderTestSupport.writePdf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.obnomex.R;
import com.obnomex.pdftest.PdfSASTestReaderActivity;
import com.obnomex.pdftest.PdfTestApp;
import com.smartadserver.android.library.SASBannerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/** The reader's other screens: page index, article view, HTML5 view, ad pages. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PdfTestApp.class)
public class PdfReaderScreensTest {
	PdfReaderActivity reader;
	final Context ctx = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		close(reader);
	}

	@Test
	public void pageIndexShowsThumbnailsAndOpensTheChosenPage() throws Exception {
		// Four flags give four raw pages, the third of them wide, so the index grid shows four
		// cells.
		File pdf = writePdf(new File(ctx.getFilesDir(), "1301/1301.pdf"), false, false, true, false);
		reader = openReader(PdfReaderConfig.createIntentBuilder(ctx, pdf).getIntent());
		reader.layoutShowOverlay(null);
		// With the overlay shown, the settings button starts the index screen rather than a
		// settings page.
		reader.findViewById(R.id.settings_button).performClick();
		Intent started = shadowOf(reader).getNextStartedActivity();
		assertEquals(PdfIndexActivity.class.getName(), started.getComponent().getClassName());

		final PdfIndexActivity index = Robolectric.buildActivity(PdfIndexActivity.class, started).setup().get();
		final GridView grid = (GridView) index.findViewById(R.id.gridIndex);
		assertEquals(4, grid.getAdapter().getCount());
		// Waits until all four cells are laid out and the third one has its thumbnail.
		waitFor(() -> grid.getChildCount() == 4
				&& ((ImageView) grid.getChildAt(2).findViewById(R.id.index_item_thumb)).getDrawable() != null);
		shadowOf(grid).performItemClick(2);
		// Choosing position 2 returns result code 3, one more than the position, which leaves 0
		// for closing without a choice.
		assertEquals(3, shadowOf(index).getResultCode());

		assertTrue(!reader.getOverlay().handleActivityResult(8922, 0)); // closed without a choice
		// Feeding result code 3 back in moves the pager to index 2, the page chosen in the index.
		reader.onActivityResult(8922, 3, null);
		waitFor(() -> reader.pagerAdapter.currentIndex == 2);
	}

	/** media.json of the issue: an HTML5 widget on page 1, an HTML article on page 2. */
	File issueWithMedia() throws Exception {
		File pdf = writePdf(new File(ctx.getFilesDir(), "1302/1302.pdf"), false, false);
		File dir = pdf.getParentFile();
		PdfReaderTest.write(new File(dir, "widget_html/index.html"), "<html><body>widget</body></html>");
		PdfReaderTest.write(new File(dir, "art1.html"), "<html><body>article</body></html>");
		// Position and size shared by both media entries.
		String at = "\"width\":100,\"height\":100,\"x\":10,\"y\":10";
		// Keys 1 and 2 give each page its media. The article's source lists the normal, small and
		// big variants in that order, and the widget's source is served from
		// widget_html/index.html.
		PdfReaderTest.write(new File(dir, "media.json"), "{\"1\":[{\"media_type\":\"html5\"," + at + ",\"page\":1,\"media_source\":\"widget.html\"}],"
				+ "\"2\":[{\"media_type\":\"article_html\"," + at + ",\"page\":2,\"media_source\":[\"art1.html\",\"art1_small.html\",\"art1_big.html\"]}]}");
		return pdf;
	}

	@Test
	public void html5WidgetOfTheShownPageOpensInItsView() throws Exception {
		File pdf = issueWithMedia();
		// With media enabled, the widget on the start page opens at once, so the first started
		// activity is the HTML5 view.
		reader = openReader(PdfReaderConfig.createIntentBuilder(ctx, pdf).setHasMedia(true).getIntent());
		Intent started = shadowOf(reader).getNextStartedActivity();
		assertEquals(PdfHTML5Activity.class.getName(), started.getComponent().getClassName());
		String uri = started.getStringExtra("EXTRA_URI");
		assertTrue(uri.endsWith("/1302/widget_html/index.html"));

		PdfHTML5Activity html = Robolectric.buildActivity(PdfHTML5Activity.class, started).setup().get();
		WebView web = (WebView) html.findViewById(R.id.webview);
		assertEquals(uri, shadowOf(web).getLastLoadedUrl());
		// Reporting 100 percent progress must hide the progress bar.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertEquals(View.GONE, ((ProgressBar) html.findViewById(R.id.webprogressbar)).getVisibility());

		// a link that no app can view leaves the widget open
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "nosuchscheme://x"));
		assertFalse(html.isFinishing());
	}

	@Test
	public void articleLinkOpensTheArticleView() throws Exception {
		File pdf = issueWithMedia();
		reader = openReader(PdfReaderConfig.createIntentBuilder(ctx, pdf).setHasMedia(true).getIntent());
		// Discards the widget launched at start so that the next intent is the article's.
		shadowOf(reader).getNextStartedActivity();
		// Media index 1 holds the article declared under key 2.
		assertTrue(reader.handleLink(PdfReaderActivity.getContentIndex().getMediaForPage(1)));
		Intent started = shadowOf(reader).getNextStartedActivity();
		assertEquals(PdfArticleViewActivity.class.getName(), started.getComponent().getClassName());

		final PdfArticleViewActivity article = Robolectric.buildActivity(PdfArticleViewActivity.class, started).setup().get();
		waitFor(() -> article.currentFragment != null && article.currentFragment.webView != null);
		String dir = pdf.getParentFile().getAbsolutePath();
		assertEquals("file://" + dir + "/art1.html", shadowOf(article.currentFragment.webView).getLastLoadedUrl());
		article.layoutOnIncFontSize(null);
		// One step bigger loads the third listed variant.
		assertEquals("file://" + dir + "/art1_big.html", shadowOf(article.currentFragment.webView).getLastLoadedUrl());
	}

	@Test
	public void adPageShowsABannerThatLoadsNothing() throws Exception {
		File pdf = writePdf(new File(ctx.getFilesDir(), "1303/1303.pdf"), false, false, false, false);
		ReaderTestSupport.keepJvm();
		final PdfReaderActivity ads = Robolectric.buildActivity(PdfSASTestReaderActivity.class,
				PdfReaderConfig.createIntentBuilder(ctx, pdf).setStartRawPage(3).getIntent()).setup().get();
		reader = ads;
		waitFor(() -> ads.getPage(4) != null && ads.getPage(4).isCustom()); // the ad page follows the page of type 3
		ads.pager.setCurrentItem(4);
		waitFor(() -> ads.pagerAdapter.currentFragment instanceof SASPageFragment);
		assertTrue(ads.pagerAdapter.currentFragment instanceof SASPageFragment);
		SASBannerView banner = (SASBannerView) ads.pagerAdapter.currentFragment.getView().findViewById(R.id.ad_banner);
		assertEquals(1, banner.getChildCount()); // only the loader view
	}
}
