/*
 * Drives SettingsActivity against the publisher server after startMain: each test opens the
 * settings, clicks items in the menu at navContainer's first child and waits with
 * CobiScreens.waitForMessage for the dialog text the app shows. It covers restore, coupon codes,
 * the list of active subscriptions, the app id (shown, mailed, registered, unregistered, and
 * changed on the server) and push. The app id steps come after a restore, which gives the device
 * its id; the push test first gets the device registered by installing the Google services package
 * and running the registration service by hand, and serverPushState reads the result back from the
 * server.
 */
package com.obnomex.cobi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMBaseIntentService;
import com.obnomex.cobispiele.GCMIntentService;
import com.obnomex.cobispiele.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.PrintAboApi;
import com.obnomex.p4p.Session;
import com.obnomex.pdf.ReaderTestSupport;
import com.obnomex.pushlib.PushRegistrar;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings: restore, coupon, active subscriptions, app id, push, messages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Test
	public void restoreCouponAndActiveSubscriptions() throws Exception {
		CobiScreens.startMain();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		View menu = settings.navContainer.getChildAt(0);

		ReaderTestSupport.clickText(menu, settings.getString(R.string.cb_restore));
		// The restore runs in the background; waitForMessage polls up to WAIT_MS for its success
		// dialog.
		CobiScreens.waitForMessage(settings.getString(R.string.aboRestoredOK));

		menu.findViewById(R.id.settRedeemCouponBtn).performClick();
		CobiScreens.idle();
		EditText code = (EditText) settings.findViewById(R.id.couponRedeemAboCodeEdit);
		// Three codes in a row: one refused as too short, one the server does not know, then one
		// it accepts; each error dialog is dismissed before the next send.
		code.setText("SPIEL10");
		ReaderTestSupport.clickText(settings.navContainer, settings.getString(R.string.cb_send));
		CobiScreens.waitForMessage(settings.getString(R.string.couponCodeToShort)).dismiss();
		code.setText("NOCOUPON");
		ReaderTestSupport.clickText(settings.navContainer, settings.getString(R.string.cb_send));
		CobiScreens.waitForMessage(settings.getString(R.string.couponCodeFailed)).dismiss();
		code.setText("RAETSEL30");
		ReaderTestSupport.clickText(settings.navContainer, settings.getString(R.string.cb_send));
		// The success dialog is confirmed with its positive button and the looper idled, so its
		// click handling has run before the active subscriptions are opened.
		CobiScreens.waitForMessage(settings.getString(R.string.couponCodeSuccess)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		CobiScreens.idle();

		menu.findViewById(R.id.settActiveAbosBtn).performClick();
		CobiScreens.idle();
		ListView abos = settings.findViewById(R.id.settActiveAbosListView);
		assertTrue(abos.getAdapter().getCount() > 0);
		// the coupon's row: its day count and its end date agree
		String row = ((TextView) abos.getAdapter().getView(0, null, abos)).getText().toString();
		// The row must read like "Abo N Tage bis D": group 1 is the day count, group 2 the end
		// date as printed.
		Matcher listed = Pattern.compile("Abo (\\d+) Tage bis (\\S+)").matcher(row);
		assertTrue(row, listed.matches());
		Calendar end = Calendar.getInstance();
		end.setTime(App.getInstance().getIssueStore().getEntry(App.getInstance().getState().getItem().getPublication(),
				Session.getInstance().getInstallDate()).getDate());
		// The expected end is the date of the issue store's entry for the current publication at
		// the install date plus the listed day count, formatted dd.MM.yyyy; a count of 30 lands 30
		// calendar days later, across month and year ends as Calendar adds them.
		end.add(Calendar.DAY_OF_YEAR, Integer.parseInt(listed.group(1)));
		assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(end.getTime()), listed.group(2));
	}

	@Test
	public void appIdIsShownSentRegisteredAndUnregistered() throws Exception {
		CobiScreens.startMain();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		View menu = settings.navContainer.getChildAt(0);
		// the device gets its app id from the server with the restore
		ReaderTestSupport.clickText(menu, settings.getString(R.string.cb_restore));
		CobiScreens.waitForMessage(settings.getString(R.string.aboRestoredOK)).dismiss();
		menu.findViewById(R.id.settAppIdBtn).performClick();
		CobiScreens.idle();
		// The app id is read only after the restore and must equal what the app id screen
		// displays.
		String appId = Session.getInstance().getAppId();
		assertNotNull(appId);
		assertEquals(appId, ((TextView) settings.findViewById(R.id.settAppIdCurrAppIdTextView)).getText().toString());

		settings.findViewById(R.id.settAppIdSendByMailButton).performClick();
		Intent mail = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// The mail body is the settAppIdSendByMailBody string formatted with the app id.
		assertEquals(settings.getString(R.string.settAppIdSendByMailBody, appId), mail.getStringExtra(Intent.EXTRA_TEXT));

		((EditText) settings.findViewById(R.id.settAppIdEdit)).setText("short");
		settings.findViewById(R.id.settAppIdRegisterButton).performClick();
		// An id as short as "short" is answered with the too-short message; the session's own id
		// then registers.
		CobiScreens.waitForMessage(settings.getString(R.string.settAppIdEnterIdTooShort)).dismiss();
		((EditText) settings.findViewById(R.id.settAppIdEdit)).setText(appId);
		settings.findViewById(R.id.settAppIdRegisterButton).performClick();
		CobiScreens.waitForMessage(settings.getString(R.string.settAppIdDeviceRegisterSuccess)).dismiss();

		settings.findViewById(R.id.settAppIdUnregisterAllButton).performClick();
		// Each unregister action first asks for confirmation; the positive button is clicked and
		// the success message awaited.
		CobiScreens.waitForMessage(settings.getString(R.string.settAppIdSureUnregisterAllDevices)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		CobiScreens.waitForMessage(settings.getString(R.string.settAppIdUnregisterAllDevicesSuccess)).dismiss();

		settings.findViewById(R.id.settAppIdUnregisterButton).performClick();
		CobiScreens.waitForMessage(settings.getString(R.string.settAppIdSureUnregisterDevice)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		CobiScreens.waitForMessage(settings.getString(R.string.settAppIdUnregisterDeviceSuccess));
	}

	@Test
	public void anAppIdChangedOnTheServerIsCheckedWithTheOldAppIdDialog() throws Exception {
		CobiScreens.startMain();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		View menu = settings.navContainer.getChildAt(0);
		ReaderTestSupport.clickText(menu, settings.getString(R.string.cb_restore));
		CobiScreens.waitForMessage(settings.getString(R.string.aboRestoredOK)).dismiss();
		// the id kept on this device no longer is the server's: the next restore asks for the id
		final String appId = Session.getInstance().getAppId();
		// With a different id stored in the session, the next restore opens the input dialog,
		// which is found by its inputText view.
		Session.getInstance().setAppId("OLDID0");
		ReaderTestSupport.clickText(menu, settings.getString(R.string.cb_restore));
		ReaderTestSupport.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()
				&& ShadowAlertDialog.getLatestDialog().findViewById(R.id.inputText) != null, CobiScreens.WAIT_MS);
		final AlertDialog check = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		final TextView message = (TextView) check.findViewById(R.id.messageText);
		assertEquals(settings.getString(R.string.settAppIdEnterId), message.getText().toString());
		((EditText) check.findViewById(R.id.inputText)).setText("x");
		// A one-letter id keeps the same dialog open and replaces its message text with the
		// too-short text.
		check.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		CobiScreens.idle();
		assertEquals(settings.getString(R.string.settAppIdEnterIdTooShort), message.getText().toString());
		// the server's id activates it: the session takes it and the server's status finds it valid
		ReaderTestSupport.waitFor(check::isShowing, CobiScreens.WAIT_MS);
		((EditText) check.findViewById(R.id.inputText)).setText(appId);
		check.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The session takes the entered id in the background, so it is polled; the server's app
		// status for the device must then report it valid.
		ReaderTestSupport.waitFor(() -> appId.equals(Session.getInstance().getAppId()), CobiScreens.WAIT_MS);
		assertTrue(PrintAboApi.fetchAppStatus(App.getInstance().getState().getMainJson().getAppIdLookupUrl(), Session.getInstance().getDeviceId()).data.valid);
	}

	@Test
	public void pushIsSwitchedOffOnTheServerOnceTheStartHasRegisteredTheDevice() throws Exception {
		// a device with Google's services: the start asks for a push registration
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		// Installing the com.google.android.gsf package is what makes the start ask for a push
		// registration here.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gsf);
		MainActivity main = CobiScreens.startMain();
		Intent registration = shadowOf(main.getApplication()).getNextStartedService();
		// Other services started during the start come earlier in the queue and are skipped until
		// the registration intent is reached.
		while (!GCMBaseIntentService.ACTION_REGISTRATION.equals(registration.getAction())) {
			registration = shadowOf(main.getApplication()).getNextStartedService();
		}
		// Runs the registration service once with that intent, since Robolectric does not run
		// started services by itself.
		Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
		ReaderTestSupport.waitFor(() -> PushRegistrar.getInstance().isRegistered(), CobiScreens.WAIT_MS);

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.navContainer.getChildAt(0).findViewById(R.id.settPushBtn).performClick();
		CobiScreens.idle();
		final CheckBox push = (CheckBox) settings.findViewById(R.id.pushCheckBox);
		// With the device registered the checkbox is enabled; one click below switches push off,
		// which the server's state must then report as "false".
		assertTrue(push.isEnabled());
		// the server's state (on) replaces the device's empty one
		ReaderTestSupport.waitFor(push::isChecked, CobiScreens.WAIT_MS);
		push.performClick();
		ReaderTestSupport.waitFor(() -> "false".equals(serverPushState()), CobiScreens.WAIT_MS);
	}

	private static String serverPushState() throws Exception {
		// Asks the push server for the device's state with opcode getpushstate and the URL-encoded
		// udid, reads the whole body and returns the JSON's state field, such as "false" once push
		// is switched off.
		String url = App.getInstance().getState().getMainJson().getPushServerUrl() + "?opcode=getpushstate&udid="
				+ java.net.URLEncoder.encode(Session.getInstance().getDeviceId(), "UTF-8");
		try (InputStream in = new URL(url).openStream(); Scanner body = new Scanner(in, "UTF-8")) {
			return new org.json.JSONObject(body.useDelimiter("\\A").next()).getString("state");
		}
	}
}
