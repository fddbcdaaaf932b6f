package com.obnomex.cobi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.obnomex.p4p.appconfig.Issue;
import com.obnomex.p4p.bookmarks.PageStore;
import com.obnomex.pdf.ReaderTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Bookmarks of all issues and of one issue: open at the page, delete. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksActivityTest {

	@Test
	public void bookmarksOfAllIssuesAndOfOneIssueOpenAtThePageAndDelete() throws Exception {
		MainActivity main = CobiScreens.startMain();
		Issue special = CobiScreens.centre(main, 3);
		CobiScreens.tapCentre(main);
		CobiScreens.waitForDownload(special);
		// the reader's bookmark of the special issue's page index 2 (shown as page 3)
		PageStore.getInstance().addPage(Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888), special.getPublicationId(),
				special.getIssueId(), special.getReleaseDate().getTime(), 2);

		BookmarksActivity all = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
		assertEquals("Pinnwand", all.headerText.getText().toString());
		assertEquals(1, all.deleteHelper.getCount());
		View cell = all.deleteHelper.getView(0, null, all.bookmarkGrid);
		assertEquals("Seite 3", ((BookmarkItemHolder2) cell.getTag()).pageText.getText().toString());
		all.bookmarkGrid.performItemClick(cell, 0, 0);
		Intent reader = shadowOf(all).getNextStartedActivity();
		assertEquals(CBPdfReaderActivity.class.getName(), reader.getComponent().getClassName());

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
