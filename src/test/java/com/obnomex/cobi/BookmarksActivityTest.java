/*
 * Runs the app end to end under Robolectric. It downloads an issue and writes a six-page PDF for
 * it, then opens the reader and checks the shapes of thumbnails and shared images. It bookmarks a
 * page, finds that page again from the all-issues and one-issue bookmark screens, and finally
 * deletes it after confirmation. The PageStore singleton carries bookmarks from the reader to the
 * bookmark screens, and the reader intent's bookmark group extra links them. Thumbnails, sharing
 * and saving finish in the background, so conditions are polled for up to CobiScreens.WAIT_MS.
 */
package com.obnomex.cobi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obnomex.cobispiele.R;
import com.obnomex.p4p.appconfig.Issue;
import com.obnomex.p4p.bookmarks.PageStore;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.ReaderTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** Bookmarks kept in the reader, of all issues and of one issue: open at the page, delete. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksActivityTest {

	@Test
	public void bookmarksOfAllIssuesAndOfOneIssueOpenAtThePageAndDelete() throws Exception {
		MainActivity main = CobiScreens.startMain();
		// Centring position 3 and tapping it starts the download; the second tap further down then
		// opens the downloaded issue.
		Issue special = CobiScreens.centre(main, 3);
		CobiScreens.tapCentre(main);
		CobiScreens.waitForDownload(special);
		// its PDF: tall, tall, a double page (wide: two logical pages), tall, tall, tall
		CobiScreens.tapCentre(main);
		// The intent is taken off the queue so that its PDF path and bookmark group can be read.
		Intent open = shadowOf(main).getNextStartedActivity();
		// Only the third flag is true. Logical pages therefore map to raw pages as 0→0, 1→1, 2 and
		// 3→2, 4→3, 5→4.
		ReaderTestSupport.writePdf(new File(open.getStringExtra("PDF_FILE_PATH")), false, false, true, false, false, false);
		final PdfReaderActivity reader = ReaderTestSupport.openReader(open);
		assertTrue(reader instanceof CBPdfReaderActivity);
		// with the panel shown on the double page, the strip's thumbnails and the shared page have the pages' shapes
		reader.layoutShowOverlay(null);
		// Logical page 2 lands on raw page 2, the wide page, which the wait checks.
		reader.selectLogicalPage(new int[] {2}, false);
		ReaderTestSupport.waitFor(() -> reader.getCurrentPage().getRawPageIdx()[0] == 2, CobiScreens.WAIT_MS);
		final ViewGroup strip = reader.findViewById(R.id.page_strip);
		// Returns 3 (1|2) once both a tall and a wide thumbnail have loaded, each with its page's
		// shape.
		ReaderTestSupport.waitFor(() -> thumbShapes(strip) == 3, CobiScreens.WAIT_MS);
		reader.findViewById(R.id.save_button).performClick();
		ReaderTestSupport.waitFor(() -> shadowOf(reader).peekNextStartedActivity() != null, CobiScreens.WAIT_MS);
		// This share intent is consumed, so the later peek waits for the second share only.
		shadowOf(reader).getNextStartedActivity();
		assertShape(false, "page_2.jpg");
		// the 5th PDF page (Seite 6) is shown, kept and shared
		reader.selectLogicalPage(new int[] {5}, false);
		// By the mapping above, logical page 5 is raw page 4, which the label Seite 6 and the name
		// page_4.jpg later refer to.
		ReaderTestSupport.waitFor(() -> reader.getCurrentPage().getRawPageIdx()[0] == 4, CobiScreens.WAIT_MS);
		reader.findViewById(R.id.favorite_button).performClick();
		reader.findViewById(R.id.print_button).performClick();
		final String group = open.getStringExtra("PDF_BOOKMARKS_PREFFIX");
		// The wait ends once the store holds a page for this issue's group.
		ReaderTestSupport.waitFor(() -> !PageStore.getInstance().loadGroup(group).getPages().isEmpty(), CobiScreens.WAIT_MS);
		reader.findViewById(R.id.save_button).performClick();
		ReaderTestSupport.waitFor(() -> shadowOf(reader).peekNextStartedActivity() != null, CobiScreens.WAIT_MS);
		// The started intent wraps the send intent in EXTRA_INTENT, and the first stream's file
		// name identifies the shared page.
		Intent send = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("page_4.jpg", ((Uri) send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0)).getLastPathSegment());
		assertShape(true, "page_4.jpg");
		ReaderTestSupport.close(reader);

		// Built without extras, so it lists bookmarks from every issue; only one was saved.
		BookmarksActivity all = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
		assertEquals("Pinnwand", all.headerText.getText().toString());
		assertEquals(1, all.deleteHelper.getCount());
		View cell = all.deleteHelper.getView(0, null, all.bookmarkGrid);
		assertEquals("Seite 6", ((BookmarkItemHolder2) cell.getTag()).pageText.getText().toString());
		// Clicking the cell starts the reader at the bookmarked page, which the reopened reader
		// reports as 4.
		all.bookmarkGrid.performItemClick(cell, 0, 0);
		PdfReaderActivity reopened = ReaderTestSupport.openReader(shadowOf(all).getNextStartedActivity());
		assertTrue(reopened instanceof CBPdfReaderActivity);
		assertArrayEquals(new int[] {4}, reopened.getCurrentPageIds());
		ReaderTestSupport.close(reopened);

		// the first screen offers the issue's bookmarks
		CobiScreens.centre(main, 2);
		// Centring another issue and then the downloaded one again brings the main screen to that
		// issue, whose bookmarks button must be shown.
		CobiScreens.centre(main, 3);
		assertEquals(View.VISIBLE, main.bookmarksButton.getVisibility());
		main.bookmarksButton.performClick();
		// Built from the intent the button started, so it lists only this issue's bookmarks.
		HomeBookmarksActivity one = Robolectric.buildActivity(HomeBookmarksActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("Ausgabe vom 15.11.2026", one.headerText.getText().toString());
		assertEquals(1, one.bookmarkAdapter.getCount());

		// Edit mode, selecting the single cell and confirming make up the delete flow.
		one.editButton.performClick();
		one.gridView.performItemClick(one.bookmarkAdapter.getView(0, null, one.gridView), 0, 0);
		one.editConfirmButton.performClick();
		// delete asks first: the page stays until yes
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(confirm.isShowing());
		assertFalse(PageStore.getInstance().getPages().isEmpty());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Deletion finishes asynchronously, so the test polls until the store is empty.
		ReaderTestSupport.waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return PageStore.getInstance().getPages().isEmpty();
			}
		}, CobiScreens.WAIT_MS);
		// With its last bookmark gone, the screen finishes itself.
		assertTrue(one.isFinishing());
	}

	/** 1 once a tall page's thumbnail has come, 2 once a wide page's has; each has its page's shape. */
	private static int thumbShapes(ViewGroup strip) {
		// Bit flags: a tall thumbnail sets 1 and a wide one sets 2, so any mix of both gives 3. A
		// thumbnail with the wrong shape fails the assertion at once.
		int seen = 0;
		for (int i = 0; i < strip.getChildCount(); i++) {
			// a tall page's thumbnail goes to the thumb view, a wide page's to the placeholder
			boolean tall = strip.getChildAt(i).findViewById(R.id.page_item_thumb).getVisibility() == View.VISIBLE;
			Drawable thumb = ((ImageView) strip.getChildAt(i).findViewById(tall ? R.id.page_item_thumb : R.id.page_item_placeholder)).getDrawable();
			// Only loaded bitmaps count; cells whose image is not yet a BitmapDrawable are
			// skipped.
			if (thumb instanceof BitmapDrawable) {
				Bitmap bitmap = ((BitmapDrawable) thumb).getBitmap();
				assertEquals(tall, bitmap.getHeight() > bitmap.getWidth());
				seen |= tall ? 1 : 2;
			}
		}
		return seen;
	}

	private static void assertShape(boolean tall, String shared) {
		BitmapFactory.Options size = new BitmapFactory.Options();
		// Only the image bounds are read, not its pixels.
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), shared).getPath(), size);
		// A missing or unreadable file leaves outWidth non-positive and fails; the message shows
		// the size that was read.
		assertTrue(size.outWidth + "x" + size.outHeight, size.outWidth > 0 && tall == size.outHeight > size.outWidth);
	}
}
