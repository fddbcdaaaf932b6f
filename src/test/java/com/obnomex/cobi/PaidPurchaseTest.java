/*
 * Runs purchases with CobiScreens.PaidBilling set as the PaymentManager instance, so every
 * purchase is answered paid. The first test buys the issue at position 4 through buyPaid, which
 * waits until its download is unpacked, then checks that the reader opens and that user
 * interactions bring up the rating dialog. The second redeems a coupon in the settings first, then
 * buys the monthly subscription in BuyActivity and polls the server's restore endpoint until it
 * lists that product.
 */
package com.obnomex.cobi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.obnomex.cobispiele.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Session;
import com.obnomex.p4p.appconfig.Issue;
import com.obnomex.paylib.PaymentManager;
import com.obnomex.pdf.ReaderTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.util.Scanner;

/** Purchases with a billing answer set paid by the test: an older issue, and a subscription after a redeemed coupon. */
@RunWith(RobolectricTestRunner.class)
public class PaidPurchaseTest {

	@Test
	public void paidOlderIssueIsConfirmedAndDownloadedThenTheAppAsksForARating() throws Exception {
		final MainActivity main = CobiScreens.startMain();
		final Issue older = CobiScreens.buyPaid(main, 4);
		assertEquals(3, App.createDownloadTask(older).getState());
		// Idles so the work posted after the purchase has run before the issue store is checked.
		CobiScreens.idle();
		assertTrue(App.getInstance().getIssueStore().isAvailable(older));
		CobiScreens.tapCentre(main);
		assertEquals(CBPdfReaderActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// Five interactions are enough here for the app to ask for a rating; the expected title is
		// rate_title formatted with the app's name.
		for (int i = 0; i < 5; i++) {
			main.onUserInteraction();
		}
		CobiScreens.idle();
		assertEquals(String.format(main.getString(com.obnomex.R.string.rate_title), main.getString(com.obnomex.R.string.app_name)),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void subscriptionBoughtAfterARedeemedCouponIsRecordedByTheServer() throws Exception {
		final MainActivity main = CobiScreens.startMain();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.navContainer.getChildAt(0).findViewById(R.id.settRedeemCouponBtn).performClick();
		CobiScreens.idle();
		((EditText) settings.findViewById(R.id.couponRedeemAboCodeEdit)).setText("SPIEL1001");
		ReaderTestSupport.clickText(settings.navContainer, settings.getString(R.string.cb_send));
		CobiScreens.waitForMessage(settings.getString(R.string.couponCodeSuccess)).dismiss();

		// Installed after the coupon and before BuyActivity is built, so the subscription products
		// are loaded and bought through it.
		ReflectionHelpers.setStaticField(PaymentManager.class, "instance", new CobiScreens.PaidBilling(main));
		final BuyActivity buy = Robolectric.buildActivity(BuyActivity.class).setup().get();
		ReaderTestSupport.waitFor(() -> buy.aboList.getAdapter() != null, CobiScreens.WAIT_MS);
		for (int i = 0; i < buy.aboList.getAdapter().getCount(); i++)
			if (((SubscriptionItem) buy.aboList.getAdapter().getItem(i)).product.getProductId().equals("raetselwelt.abo.monat"))
				buy.aboList.performItemClick(null, i, i);
		final String restore = "http://127.0.0.1:" + CobiScreens.PORT + "/api/cobispiele/restore?udid=" + Session.getInstance().getDeviceId();
		// The restore body is read whole with the \A delimiter and polled for up to 20 seconds
		// until it contains the product id.
		ReaderTestSupport.waitFor(() -> new Scanner(new URL(restore).openStream(), "UTF-8").useDelimiter("\\A").next().contains("raetselwelt.abo.monat"), 20000);
		// the subscription opens the current issue, which downloads
		CobiScreens.waitForDownload(buy.issue2);
	}
}
