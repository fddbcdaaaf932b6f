package com.obnomex.cobi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obnomex.cobispiele.R;
import com.obnomex.p4p.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings: restore, coupon, active subscriptions, app id, push, messages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Test
	public void restoreCouponAndActiveSubscriptions() throws Exception {
		CobiScreens.startMain();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		View menu = settings.navContainer.getChildAt(0);

		CobiScreens.clickText(menu, settings.getString(R.string.cb_restore));
		CobiScreens.waitForMessage(settings.getString(R.string.aboRestoredOK));

		menu.findViewById(R.id.settRedeemCouponBtn).performClick();
		CobiScreens.idle();
		EditText code = (EditText) settings.findViewById(R.id.couponRedeemAboCodeEdit);
		code.setText("SPIEL10");
		CobiScreens.clickText(settings.navContainer, settings.getString(R.string.cb_send));
		CobiScreens.waitForMessage(settings.getString(R.string.couponCodeToShort)).dismiss();
		code.setText("NOCOUPON");
		CobiScreens.clickText(settings.navContainer, settings.getString(R.string.cb_send));
		CobiScreens.waitForMessage(settings.getString(R.string.couponCodeFailed)).dismiss();
		code.setText("SPIEL1001");
		CobiScreens.clickText(settings.navContainer, settings.getString(R.string.cb_send));
		CobiScreens.waitForMessage(settings.getString(R.string.couponCodeSuccess)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		CobiScreens.idle();

		menu.findViewById(R.id.settActiveAbosBtn).performClick();
		CobiScreens.idle();
		assertTrue(((android.widget.ListView) settings.findViewById(R.id.settActiveAbosListView)).getAdapter().getCount() > 0);
	}

	@Test
	public void appIdIsShownSentAndTheDeviceUnregisters() throws Exception {
		CobiScreens.startMain();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		View menu = settings.navContainer.getChildAt(0);
		// the device gets its app id from the server with the restore
		CobiScreens.clickText(menu, settings.getString(R.string.cb_restore));
		CobiScreens.waitForMessage(settings.getString(R.string.aboRestoredOK)).dismiss();
		menu.findViewById(R.id.settAppIdBtn).performClick();
		CobiScreens.idle();
		String appId = Session.getInstance().getAppId();
		assertNotNull(appId);
		assertEquals(appId, ((TextView) settings.findViewById(R.id.settAppIdCurrAppIdTextView)).getText().toString());

		settings.findViewById(R.id.settAppIdSendByMailButton).performClick();
		Intent mail = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals(settings.getString(R.string.settAppIdSendByMailBody, appId), mail.getStringExtra(Intent.EXTRA_TEXT));

		((EditText) settings.findViewById(R.id.settAppIdEdit)).setText("short");
		settings.findViewById(R.id.settAppIdRegisterButton).performClick();
		CobiScreens.waitForMessage(settings.getString(R.string.settAppIdEnterIdTooShort)).dismiss();

		settings.findViewById(R.id.settAppIdUnregisterButton).performClick();
		CobiScreens.waitForMessage(settings.getString(R.string.settAppIdSureUnregisterDevice)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		CobiScreens.waitForMessage(settings.getString(R.string.settAppIdUnregisterDeviceSuccess));
	}

	@Test
	public void anAppIdChangedOnTheServerIsCheckedWithTheOldAppIdDialog() throws Exception {
		CobiScreens.startMain();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		View menu = settings.navContainer.getChildAt(0);
		CobiScreens.clickText(menu, settings.getString(R.string.cb_restore));
		CobiScreens.waitForMessage(settings.getString(R.string.aboRestoredOK)).dismiss();
		// the id kept on this device no longer is the server's: the next restore asks for the id
		Session.getInstance().setAppId("OLDID0");
		CobiScreens.clickText(menu, settings.getString(R.string.cb_restore));
		CobiScreens.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()
				&& ShadowAlertDialog.getLatestDialog().findViewById(R.id.inputText) != null, CobiScreens.WAIT_MS);
		final AlertDialog check = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		final TextView message = (TextView) check.findViewById(R.id.messageText);
		assertEquals(settings.getString(R.string.settAppIdEnterId), message.getText().toString());
		((EditText) check.findViewById(R.id.inputText)).setText("x");
		check.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		CobiScreens.idle();
		assertEquals(settings.getString(R.string.settAppIdEnterIdTooShort), message.getText().toString());
	}
}
