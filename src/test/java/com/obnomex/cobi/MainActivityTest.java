package com.obnomex.cobi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.obnomex.p4p.appconfig.Issue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The first screen: the cover flow of the catalog, a free special issue, buying an issue. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void coverFlowShowsTheCatalogNewestFirstWithTheCentreIssueInTheFooter() throws Exception {
		MainActivity main = CobiScreens.startMain();
		assertEquals(5, main.coverAdapter.getCount());
		assertEquals("Raetselwelt 12/2026", main.coverAdapter.getItems().get(0).getName());
		assertEquals("Ausgabe vom 10.12.2026", main.dateText.getText().toString());
		assertEquals(View.INVISIBLE, main.currentIssueButton.getVisibility());

		CobiScreens.centre(main, 4);
		assertEquals("Ausgabe vom 01.11.2026", main.dateText.getText().toString());
		assertEquals(View.VISIBLE, main.currentIssueButton.getVisibility());
		main.currentIssueButton.performClick();
		assertEquals(0, main.coverAdapter.getCurrentPosition());
	}

	@Test
	public void freeSpecialIssueDownloadsOnTapAndThenOpensInTheReader() throws Exception {
		MainActivity main = CobiScreens.startMain();
		Issue special = CobiScreens.centre(main, 3);
		assertEquals("Sonderheft Winterspiele", special.getName());
		assertEquals(View.GONE, main.buyButton.getVisibility());

		CobiScreens.tapCentre(main);
		CobiScreens.waitForDownload(special);
		CobiScreens.tapCentre(main);
		Intent reader = shadowOf(main).getNextStartedActivity();
		assertNotNull(reader);
		assertEquals(CBPdfReaderActivity.class.getName(), reader.getComponent().getClassName());
	}

	@Test
	public void buyingAnOlderIssueWithBillingUnpaidShowsThePaymentFailedMessage() throws Exception {
		MainActivity main = CobiScreens.startMain();
		CobiScreens.centre(main, 4);
		assertEquals(View.VISIBLE, main.buyButton.getVisibility());
		main.buyButton.performClick();
		CobiScreens.idle();
		assertEquals(main.getString(com.obnomex.cobispiele.R.string.paymentFailedTryLater),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
