package com.obnomex.cobi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.obnomex.cobispiele.R;
import com.obnomex.p4p.appconfig.Issue;
import com.obnomex.p4p.bookmarks.PageStore;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.ReaderTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Bookmarks kept in the reader, of all issues and of one issue: open at the page, delete. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksActivityTest {

	@Test
	public void bookmarksOfAllIssuesAndOfOneIssueOpenAtThePageAndDelete() throws Exception {
		MainActivity main = CobiScreens.startMain();
		Issue special = CobiScreens.centre(main, 3);
		CobiScreens.tapCentre(main);
		CobiScreens.waitForDownload(special);
		// its PDF: tall, tall, a double page (wide: two logical pages), tall, tall, tall
		CobiScreens.tapCentre(main);
		Intent open = shadowOf(main).getNextStartedActivity();
		ReaderTestSupport.writePdf(new File(open.getStringExtra("PDF_FILE_PATH")), false, false, true, false, false, false);
		final PdfReaderActivity reader = ReaderTestSupport.openReader(open);
		assertTrue(reader instanceof CBPdfReaderActivity);
		// with the panel shown, the 5th PDF page (Seite 6) is shown, kept and shared
		reader.layoutShowOverlay(null);
		reader.selectLogicalPage(new int[] {5}, false);
		ReaderTestSupport.waitFor(() -> reader.getCurrentPage().getRawPageIdx()[0] == 4, CobiScreens.WAIT_MS);
		reader.findViewById(R.id.favorite_button).performClick();
		reader.findViewById(R.id.print_button).performClick();
		final String group = open.getStringExtra("PDF_BOOKMARKS_PREFFIX");
		ReaderTestSupport.waitFor(() -> !PageStore.getInstance().loadGroup(group).getPages().isEmpty(), CobiScreens.WAIT_MS);
		reader.findViewById(R.id.save_button).performClick();
		ReaderTestSupport.waitFor(() -> shadowOf(reader).peekNextStartedActivity() != null, CobiScreens.WAIT_MS);
		Intent send = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("page_4.jpg", ((Uri) send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0)).getLastPathSegment());
		ReaderTestSupport.close(reader);

		BookmarksActivity all = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
		assertEquals("Pinnwand", all.headerText.getText().toString());
		assertEquals(1, all.deleteHelper.getCount());
		View cell = all.deleteHelper.getView(0, null, all.bookmarkGrid);
		assertEquals("Seite 6", ((BookmarkItemHolder2) cell.getTag()).pageText.getText().toString());
		all.bookmarkGrid.performItemClick(cell, 0, 0);
		PdfReaderActivity reopened = ReaderTestSupport.openReader(shadowOf(all).getNextStartedActivity());
		assertTrue(reopened instanceof CBPdfReaderActivity);
		assertArrayEquals(new int[] {4}, reopened.getCurrentPageIds());
		ReaderTestSupport.close(reopened);

		// the first screen offers the issue's bookmarks
		CobiScreens.centre(main, 2);
		CobiScreens.centre(main, 3);
		assertEquals(View.VISIBLE, main.bookmarksButton.getVisibility());
		main.bookmarksButton.performClick();
		HomeBookmarksActivity one = Robolectric.buildActivity(HomeBookmarksActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("Ausgabe vom 15.11.2026", one.headerText.getText().toString());
		assertEquals(1, one.bookmarkAdapter.getCount());

		one.editButton.performClick();
		one.gridView.performItemClick(one.bookmarkAdapter.getView(0, null, one.gridView), 0, 0);
		one.editConfirmButton.performClick();
		ReaderTestSupport.waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return PageStore.getInstance().getPages().isEmpty();
			}
		}, CobiScreens.WAIT_MS);
		assertTrue(one.isFinishing());
	}
}
