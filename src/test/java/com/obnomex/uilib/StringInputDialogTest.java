/*
 * Drives the text prompt through three rounds on one dialog object and records what its listener
 * receives: the typed text after the positive button, then null after the negative button, then
 * null after cancel. A message set between rounds must show on the same dialog that was shown
 * first.
 */
package com.obnomex.uilib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.obnomex.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The text prompt hands the entered text to its listener; the negative button and cancel hand null. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StringInputDialogTest {

	@Test
	public void handsEnteredTextOrNullToListener() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<String> inputs = new ArrayList<String>();
		StringInputDialog dialog = StringInputDialog.create(activity, R.layout.get_string_old_appid_dialog, null,
				"Enter your old id", "Check", "Forgot", new InputListener() {
					public void onInput(StringInputDialog d, String s) {
						inputs.add(s);
					}
				});
		dialog.showOnUiThread(activity);
		// The latest dialog shown is kept in shown and used for all later rounds, so each
		// showOnUiThread call is expected to show that same AlertDialog again.
		AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(shown.isShowing());
		assertEquals("Enter your old id", ((TextView) shown.findViewById(R.id.messageText)).getText().toString());

		((EditText) shown.findViewById(R.id.inputText)).setText("abc123");
		shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets any listener call posted to the main looper run before the next round
		// starts.
		shadowOf(Looper.getMainLooper()).idle();
		dialog.setMessage("too short");
		dialog.showOnUiThread(activity);
		shown.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		dialog.showOnUiThread(activity);
		shown.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// Holds one entry per round, in round order, so a missing or extra listener call changes
		// this string.
		assertEquals("[abc123, null, null]", inputs.toString());
		assertEquals("too short", ((TextView) shown.findViewById(R.id.messageText)).getText().toString());
	}
}
