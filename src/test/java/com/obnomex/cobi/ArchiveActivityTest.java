/*
 * Drives the archive screen end to end under Robolectric. After a purchase and a download started
 * from the main screen, it opens the archive from the home bar and checks the header and list
 * contents. It then switches to a year, opens a downloaded issue in the reader and deletes that
 * download in edit mode.
 */
package com.obnomex.cobi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.obnomex.p4p.App;
import com.obnomex.p4p.appconfig.Issue;
import com.obnomex.pdf.ReaderTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/** The archive: downloaded issues by period, open, delete mode. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveActivityTest {

	@Test
	public void archiveListsIssuesByPeriodOpensOneAndDeletesItsDownload() throws Exception {
		MainActivity main = CobiScreens.startMain();
		// the test's own purchase (Dec 2026) fills the period list beside the free special issue
		CobiScreens.buyPaid(main, 1);
		final Issue special = CobiScreens.centre(main, 3);
		CobiScreens.tapCentre(main);
		CobiScreens.waitForDownload(special);
		main.findViewById(com.obnomex.cobispiele.R.id.homebarArchiveBtn).performClick();
		// The click only records the started intent, so the archive is built and set up from that
		// intent by hand.
		Intent started = shadowOf(main).getNextStartedActivity();
		final ArchiveActivity archive = Robolectric.buildActivity(ArchiveActivity.class, started).setup().get();
		assertEquals("Alle Ausgaben", archive.gridHeaderText.getText().toString());
		assertEquals(special.getIssueId(), itemAt(archive, 0).getIssueId());
		// At least three period rows are expected once both issues are present.
		assertTrue(archive.periodList.getAdapter().getCount() >= 3);

		// period navigation: the year row
		archive.periodList.performItemClick(null, 1, 1);
		// The header for a year ends with a space.
		assertEquals("Ausgaben 2026 ", archive.gridHeaderText.getText().toString());

		// a downloaded issue opens in the reader
		archive.issueGrid.performItemClick(cell(archive, 0), 0, 0);
		assertEquals(CBPdfReaderActivity.class.getName(), shadowOf(archive).getNextStartedActivity().getComponent().getClassName());

		// delete mode: select, confirm, the download is gone
		archive.editButton.performClick();
		assertEquals(View.VISIBLE, archive.editConfirmButton.getVisibility());
		archive.issueGrid.performItemClick(cell(archive, 0), 0, 0);
		archive.editConfirmButton.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Deletion runs in the background, so the test polls until the issue's download state
		// reads 0 and the delete progress dialog has closed, failing after WAIT_MS.
		ReaderTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return App.createDownloadTask(special).getState() == 0 && !archive.deleteProgressDialog.isShowing();
			}
		}, CobiScreens.WAIT_MS);
		// A visible edit button again shows that delete mode has ended.
		assertEquals(View.VISIBLE, archive.editButton.getVisibility());
	}

	private static Issue itemAt(ArchiveActivity archive, int position) {
		return ((ArchiveItemHolder) cell(archive, position).getTag()).item;
	}

	private static View cell(ArchiveActivity archive, int position) {
		// Builds a fresh cell from the adapter with no view to reuse; itemAt reads the issue from
		// the holder stored as its tag.
		return archive.selectionHelper.getView(position, null, archive.issueGrid);
	}
}
