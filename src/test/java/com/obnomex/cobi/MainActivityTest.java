/*
 * Drives the first screen through CobiScreens: each test restarts the publisher server and
 * MainActivity with no session left over, moves the cover flow with centre and tapCentre, and
 * checks the footer, the buttons and the activities started. The reader tests go through
 * openSpecialIssue, which downloads the free issue at position 3 and opens it; that reader is kept
 * in a field so tearDown closes it even when an assertion fails first.
 */
package com.obnomex.cobi;

import static com.obnomex.pdf.ReaderTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.obnomex.R;
import com.obnomex.p4p.appconfig.Issue;
import com.obnomex.pdf.PdfHTML5Activity;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.ReaderTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/** The first screen: the cover flow of the catalog, a free special issue and its media in the reader, buying an issue. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Set only by the tests that open the special issue; it stays null in the others and is handed
	 * to ReaderTestSupport.close after every test.
	 */
	PdfReaderActivity reader;

	@After
	public void tearDown() {
		ReaderTestSupport.close(reader);
	}

	@Test
	public void coverFlowShowsTheCatalogNewestFirstWithTheCentreIssueInTheFooter() throws Exception {
		MainActivity main = CobiScreens.startMain();
		// The catalog holds five issues and item 0, the newest, is centred at start, so the footer
		// shows its date and the button that jumps back to the current issue is hidden.
		assertEquals(5, main.coverAdapter.getCount());
		assertEquals("Raetselwelt 12/2026", main.coverAdapter.getItems().get(0).getName());
		assertEquals("Ausgabe vom 10.12.2026", main.dateText.getText().toString());
		assertEquals(View.INVISIBLE, main.currentIssueButton.getVisibility());

		CobiScreens.centre(main, 4);
		assertEquals("Ausgabe vom 01.11.2026", main.dateText.getText().toString());
		// Once an older issue is centred the jump button shows, and clicking it brings position 0
		// back to the centre.
		assertEquals(View.VISIBLE, main.currentIssueButton.getVisibility());
		main.currentIssueButton.performClick();
		assertEquals(0, main.coverAdapter.getCurrentPosition());
	}

	@Test
	public void freeSpecialIssueDownloadsOnTapAndThenOpensInTheReader() throws Exception {
		MainActivity main = CobiScreens.startMain();
		Issue special = CobiScreens.centre(main, 3);
		assertEquals("Sonderheft Winterspiele", special.getName());
		// A free issue has no buy button; the first tap on its cover starts the download, and only
		// a tap after it has finished starts the reader.
		assertEquals(View.GONE, main.buyButton.getVisibility());

		CobiScreens.tapCentre(main);
		CobiScreens.waitForDownload(special);
		CobiScreens.tapCentre(main);
		Intent reader = shadowOf(main).getNextStartedActivity();
		assertNotNull(reader);
		assertEquals(CBPdfReaderActivity.class.getName(), reader.getComponent().getClassName());
	}

	@Test
	public void specialIssueSearchListsThePagesOfAWordAndOpensOne() throws Exception {
		final PdfReaderActivity reader = this.reader = CobiScreens.openSpecialIssue();
		// Shows the reader's overlay so the search button is laid out and can be clicked.
		reader.layoutShowOverlay(null);
		assertEquals(View.VISIBLE, reader.findViewById(R.id.search_button).getVisibility());
		reader.findViewById(R.id.search_button).performClick();
		((EditText) reader.findViewById(R.id.search_input)).setText("winterspiele");
		final ListView list = (ListView) reader.findViewById(R.id.search_results);
		// Both counts are awaited because performItemClick below needs the row view at index 1,
		// not only the adapter entry.
		waitFor(() -> list.getAdapter().getCount() == 3 && list.getChildCount() == 3, 10000); // pages 1 and 2, and the count row
		list.performItemClick(list.getChildAt(1), 1, 1);
		waitFor(() -> reader.getCurrentPageIds()[0] == 1, 10000);
	}

	@Test
	public void specialIssueOpensTheHtml5WidgetOfItsPage() throws Exception {
		reader = CobiScreens.openSpecialIssue();
		reader.selectLogicalPage(new int[] {1}, false);
		// The widget activity is started some time after the page change, so the test polls
		// instead of reading the intent at once.
		waitFor(() -> shadowOf(reader).peekNextStartedActivity() != null, 10000);
		Intent started = shadowOf(reader).getNextStartedActivity();
		assertEquals(PdfHTML5Activity.class.getName(), started.getComponent().getClassName());
		PdfHTML5Activity html = Robolectric.buildActivity(PdfHTML5Activity.class, started).setup().get();
		String uri = shadowOf((WebView) html.findViewById(R.id.webview)).getLastLoadedUrl();
		// The loaded URL must end in /widget_zip/index.html and its path must be an existing file
		// on the device.
		assertTrue(uri, uri.endsWith("/widget_zip/index.html") && new File(Uri.parse(uri).getPath()).isFile());
	}

	@Test
	public void specialIssueVideoLinkIsTrackedAndPlays() throws Exception {
		reader = CobiScreens.openSpecialIssue();
		assertTrue(reader.handleLink(PdfReaderActivity.getContentIndex().getMediaForPage(0)));
		boolean tracked = false;
		// The event can be logged among others under the GA tag, so every entry is scanned and any
		// exact match counts.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GA"))
			tracked |= item.msg.equals("trackEvent: click/video/ausgabe 2026.11.15, seite 1/0");
		assertTrue(tracked);
		// The started intent wraps the video's view intent in EXTRA_INTENT, and that inner intent
		// carries the link's address as its data.
		Intent play = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("https://www.youtube.com/watch?v=winterspiele", play.getDataString());
	}

	@Test
	public void buyingAnOlderIssueWithBillingUnpaidShowsThePaymentFailedMessage() throws Exception {
		MainActivity main = CobiScreens.startMain();
		CobiScreens.centre(main, 4);
		assertEquals(View.VISIBLE, main.buyButton.getVisibility());
		main.buyButton.performClick();
		// Idling the main looper lets the dialog posted after the failed purchase show before its
		// message is read.
		CobiScreens.idle();
		assertEquals(main.getString(com.obnomex.cobispiele.R.string.paymentFailedTryLater),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
