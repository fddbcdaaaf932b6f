/*
 * Opens the purchase screen after the main screen has started and checks the issue name, date and
 * offers. It checks that a single purchase ends in the payment-failed message while billing is
 * unpaid, and that the data policy link opens as a view intent. Finally it checks that the first
 * preview tap downloads the preview and the second opens it in the reader.
 */
package com.obnomex.cobi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obnomex.cobispiele.R;
import com.obnomex.p4p.App;
import com.obnomex.pdf.ReaderTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The purchase screen of the current issue: offers, purchase with billing unpaid, data policy, preview. */
@RunWith(RobolectricTestRunner.class)
public class BuyActivityTest {

	@Test
	public void buyScreenOffersTheIssueAndSubscriptionsAndOpensTheDataPolicy() throws Exception {
		CobiScreens.startMain();
		final BuyActivity buy = Robolectric.buildActivity(BuyActivity.class).setup().get();
		CobiScreens.idle();
		assertEquals("Raetselwelt 12/2026", buy.issue2.getName());
		assertTrue(buy.issueDateText.getText().toString().endsWith("10.12.2026"));
		assertTrue(buy.singlePurchaseButton.getText().toString().startsWith(buy.getString(R.string.product_singlepurchase)));
		// Two subscription offers are expected in the list.
		assertEquals(2, buy.aboList.getAdapter().getCount());

		buy.singlePurchaseButton.performClick();
		CobiScreens.idle();
		assertEquals(buy.getString(R.string.paymentFailedTryLater),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		buy.dataPolicyButton.performClick();
		Intent policy = shadowOf(buy).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, policy.getAction());
		assertEquals("http://127.0.0.1:18089/pdf/cobispiele/page/privacy.html", policy.getDataString());

		// the preview downloads, then a second tap opens it in the reader
		buy.previewButton.performClick();
		// The first tap only starts the preview download; the test polls until its state reads 3,
		// failing after WAIT_MS.
		ReaderTestSupport.waitFor(() -> App.getInstance().createPreviewTask(buy.issue2).getState() == 3, CobiScreens.WAIT_MS);
		CobiScreens.idle();
		// With the preview present, the same button now starts the reader activity instead.
		buy.previewButton.performClick();
		Intent reader = shadowOf(buy).getNextStartedActivity();
		assertEquals(CBPdfReaderActivity.class.getName(), reader.getComponent().getClassName());

	}
}
