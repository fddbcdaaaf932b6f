/*
 * Drives PdfReaderActivity under Robolectric on PDFs that writePdf builds in the test, each test
 * using its own issue id and folder. Each test opens the reader with an intent from
 * PdfReaderConfig's builder and waits for background work with waitFor. tearDown closes the
 * document and resets the static verbose logging flag. The tests cover paging, landscape page
 * pairs, word search from wordindex files, downloaded pages kept in PageStore, sharing a page as
 * an image, the last read page and a broken file.
 */
package com.obnomex.pdf;

import static com.obnomex.pdf.ReaderTestSupport.close;
import static com.obnomex.pdf.ReaderTestSupport.openReader;
import static com.obnomex.pdf.ReaderTestSupport.waitFor;
import static com.obnomex.pdf.ReaderTestSupport.writePdf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.R;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.bookmarks.PageStore;
import com.obnomex.pdf.engine.PageView;
import com.obnomex.uilib.HorizontalListView;

import com.obnomex.pdf.engine.PdfViewPageFragment;
import com.obnomex.pdftest.PdfTestApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

/** The reader (PdfReaderActivity) on a small PDF written by the test. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PdfTestApp.class)
public class PdfReaderTest {
	/**
	 * Set by each test so that tearDown can close it; it stays null if no reader was opened.
	 */
	PdfReaderActivity reader;
	final Context ctx = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		close(reader);
		// The flag is static, so a test that sets it would otherwise leave it on for later tests.
		AppConfig.verboseLogging = false;
	}

	/**
	 * Writes the text to the file, creating its folders first.
	 */
	static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		FileWriter w = new FileWriter(file);
		w.write(text);
		w.close();
	}

	/**
	 * Writes files/<id>/<id>.pdf with one page per flag: true gives a wide 842x595 page, false a
	 * tall one.
	 */
	File issue(String id, boolean... wide) throws Exception {
		return writePdf(new File(ctx.getFilesDir(), id + "/" + id + ".pdf"), wide);
	}

	@Test
	public void opensAnIssueAndPagesThroughIt() throws Exception {
		File pdf = issue("1201", false, false, true, false, false);
		reader = openReader(PdfReaderConfig.createIntentBuilder(ctx, pdf).setTitle("Issue 1201").getIntent());
		assertEquals(5, PdfReaderActivity.getDocument().getPageCount());
		assertFalse(PdfReaderActivity.getDocumentPages()[0].isPortrait());
		assertTrue(PdfReaderActivity.getDocumentPages()[2].isPortrait());
		assertEquals(5, reader.getPageCount());
		assertTrue(reader.pagerAdapter.currentFragment instanceof PdfViewPageFragment);
		// With no start page the reader shows raw page 0.
		assertArrayEquals(new int[] {0}, reader.getCurrentPageIds());

		// Passing false turns off the pager's scroll animation. The current index still updates
		// through the main looper, hence the wait.
		reader.pager.setCurrentItem(3, false);
		waitFor(() -> reader.pagerAdapter.currentIndex == 3);
		assertArrayEquals(new int[] {3}, reader.getCurrentPageIds());
		assertTrue(reader.selectLogicalPage(new int[] {1}, false));
		waitFor(() -> reader.pagerAdapter.currentIndex == 1);
		// A five-page issue has no page 9, so the call returns false.
		assertFalse(reader.selectLogicalPage(new int[] {9}, false));

		// the tool panel shows the title and the page strip with thumbnails
		reader.layoutShowOverlay(null);
		assertEquals("Issue 1201", ((TextView) reader.findViewById(R.id.page_label)).getText().toString());
		// Thumbnails load in the background; the wait holds until the first strip cell has a
		// drawable.
		final HorizontalListView strip = (HorizontalListView) reader.findViewById(R.id.page_strip);
		waitFor(() -> strip.getChildCount() > 0
				&& ((ImageView) strip.getChildAt(0).findViewById(R.id.page_item_thumb)).getDrawable() != null);
		reader.onBackPressed(); // collapses the panel
		assertFalse(reader.isOverlayShown());
	}

	/**
	 * On a landscape tablet screen tall pages are shown in pairs, while the first page, the last
	 * page and any wide page stand alone. With page 3 of seven wide, raw pages 0..6 become 5
	 * screen pages, and starting at raw page 2 opens the pair 1-2.
	 */
	@Test
	@Config(qualifiers = "sw600dp-land")
	public void landscapePairsTallPagesBetweenFirstAndLast() throws Exception {
		File pdf = issue("1202", false, false, false, true, false, false, false);
		reader = openReader(PdfReaderConfig.createIntentBuilder(ctx, pdf).setStartRawPage(2).getIntent());
		// 0 | 1-2 | 3 (wide) | 4-5 | 6
		assertEquals(5, reader.getPageCount());
		assertArrayEquals(new int[] {1, 2}, reader.getPage(1).getRawPageIdx());
		assertArrayEquals(new int[] {3}, reader.getPage(2).getRawPageIdx());
		assertArrayEquals(new int[] {4, 5}, reader.getPage(3).getRawPageIdx());
		assertArrayEquals(new int[] {1, 2}, reader.getCurrentPageIds());
	}

	@Test
	public void searchFindsAWordOfTheIssueAndOpensItsPage() throws Exception {
		// Three tall pages. The index file wordindex/3.json belongs to page index 2, as the final
		// assertions show.
		File pdf = issue("1203", false, false, false);
		// word index as the server sends it: wordindex/<page>.json, PDF units, y up
		write(new File(pdf.getParentFile(), "wordindex/3.json"), "{\"pageWidth\":595,\"pageHeight\":842,\"words\":["
				+ "{\"t\":\"Kiosk\",\"x1\":\"72\",\"y1\":\"500\",\"x2\":\"150\",\"y2\":\"524\"}]}");
		write(new File(pdf.getParentFile(), "wordindex/1.json"), "{\"pageWidth\":595,\"pageHeight\":842,\"words\":[]}");
		reader = openReader(PdfReaderConfig.createIntentBuilder(ctx, pdf).getIntent());
		assertNotNull(PdfReaderActivity.getArticleSource());
		reader.layoutShowOverlay(null);
		reader.findViewById(R.id.search_button).performClick();
		final ListView list = (ListView) reader.findViewById(R.id.search_results);
		((EditText) reader.findViewById(R.id.search_input)).setText("ki"); // shorter than the minimum: no search
		// A condition that holds at once still lets waitFor idle the main looper one time, so a
		// search started by the text change would have shown in the list.
		waitFor(() -> true);
		assertEquals(0, list.getAdapter().getCount());
		((EditText) reader.findViewById(R.id.search_input)).setText("kiosk");
		waitFor(() -> list.getAdapter().getCount() == 2 && list.getChildCount() == 2); // one hit and the count row
		// Clicking the hit opens page index 2 and hides the tool panel.
		list.performItemClick(list.getChildAt(0), 0, 0);
		waitFor(() -> reader.pagerAdapter.currentIndex == 2);
		assertEquals(2, PdfReaderActivity.getArticleSource().getSelectedResult().getPage().getPageIndex());
		assertFalse(reader.isOverlayShown());
	}

	@Test
	public void bookmarksAPageAndOpensItLater() throws Exception {
		File pdf = issue("1204", false, false, false);
		// The group name from PageStore.buildFileName links the downloaded pages of both reader
		// sessions.
		String group = PageStore.buildFileName(7, 1204, 1700000000000L);
		reader = openReader(PdfReaderConfig.createIntentBuilder(ctx, pdf).setBookmarksPrefix(group).getIntent());
		final PageView page = PdfReaderActivity.getDocumentPages()[1];
		assertFalse(reader.isPageDownloaded(page));
		reader.downloadPages(new int[] {1});
		// The download is done once the page reports itself downloaded and the progress dialog has
		// closed.
		waitFor(() -> reader.isPageDownloaded(page) && !reader.getProgressDialog().isShowing());
		assertTrue(PageStore.getInstance().loadGroup(group).hasRevision(1));
		// Only page 1 was downloaded, so the pair {0, 1} does not count as downloaded.
		assertFalse(reader.isPagesDownloaded(new int[] {0, 1}));
		close(reader);

		// Reopened with the same prefix at raw page 1, the page downloaded in the first session
		// must still count as downloaded.
		reader = openReader(PdfReaderConfig.createIntentBuilder(ctx, pdf).setBookmarksPrefix(group).setStartRawPage(1).getIntent());
		assertArrayEquals(new int[] {1}, reader.getCurrentPageIds());
		assertTrue(reader.isPagesDownloaded(reader.getCurrentPageIds()));
		reader.deletePages(new int[] {1});
		assertFalse(PageStore.getInstance().loadGroup(group).hasRevision(1));
	}

	@Test
	public void sharesTheShownPageAsAnImage() throws Exception {
		File pdf = issue("1205", false, true);
		// Raw page 1 is the wide page. The save button must share it through a chooser that wraps
		// ACTION_SEND_MULTIPLE with one non-empty JPEG.
		reader = openReader(PdfReaderConfig.createIntentBuilder(ctx, pdf).setStartRawPage(1).getIntent());
		reader.layoutShowOverlay(null);
		reader.findViewById(R.id.save_button).performClick();
		waitFor(() -> shadowOf(reader).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(1, files.size());
		File image = new File(files.get(0).getPath());
		assertEquals("page_1.jpg", image.getName());
		assertTrue(image.length() > 0);
	}

	@Test
	public void keepsTheLastReadPage() throws Exception {
		AppConfig.verboseLogging = true;
		File pdf = issue("1206", false, false, false, false);
		// The PDF_ISSUE_ID extra makes the reader record the shown page under issue 1206.
		Intent intent = PdfReaderConfig.createIntentBuilder(ctx, pdf).getIntent().putExtra("PDF_ISSUE_ID", 1206);
		reader = openReader(intent);
		reader.pager.setCurrentItem(3, false);
		waitFor(() -> PdfReaderConfig.getLastPage(1206, 0) == 3);
		close(reader);
		// The stored page is passed back as the start logical page of a new reader.
		reader = openReader(PdfReaderConfig.createIntentBuilder(ctx, pdf).setStartLogicalPage(PdfReaderConfig.getLastPage(1206, 0)).getIntent());
		assertArrayEquals(new int[] {3}, reader.getCurrentPageIds());
	}

	@Test
	public void aFileThatIsNoPdfClosesTheReader() throws Exception {
		File bad = new File(ctx.getFilesDir(), "1207/1207.pdf");
		write(bad, "no pdf");
		// openReader is not used here because it waits for loaded pages, which a broken file never
		// gets; keepJvm is called directly because the reader ends its process when destroyed.
		ReaderTestSupport.keepJvm();
		final PdfReaderActivity broken = Robolectric.buildActivity(PdfReaderActivity.class,
				PdfReaderConfig.createIntentBuilder(ctx, bad).getIntent()).setup().get();
		// Once the open task is gone, the reader must be finishing and hold no document.
		waitFor(() -> broken.openTask == null);
		assertTrue(broken.isFinishing());
		assertEquals(null, PdfReaderActivity.getDocument());
	}
}
