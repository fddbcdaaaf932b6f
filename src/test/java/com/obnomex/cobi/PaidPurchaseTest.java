package com.obnomex.cobi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.obnomex.p4p.App;
import com.obnomex.p4p.appconfig.Issue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** An older issue bought with a billing answer set paid by the test: confirmed, downloaded and opened; then the rate-app dialog. */
@RunWith(RobolectricTestRunner.class)
public class PaidPurchaseTest {

	@Test
	public void paidOlderIssueIsConfirmedAndDownloadedThenTheAppAsksForARating() throws Exception {
		final MainActivity main = CobiScreens.startMain();
		final Issue older = CobiScreens.buyPaid(main, 4);
		assertEquals(3, App.createDownloadTask(older).getState());
		CobiScreens.idle();
		assertTrue(App.getInstance().getIssueStore().isAvailable(older));
		CobiScreens.tapCentre(main);
		assertEquals(CBPdfReaderActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		for (int i = 0; i < 5; i++) {
			main.onUserInteraction();
		}
		CobiScreens.idle();
		assertEquals(String.format(main.getString(com.obnomex.R.string.rate_title), main.getString(com.obnomex.R.string.app_name)),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
