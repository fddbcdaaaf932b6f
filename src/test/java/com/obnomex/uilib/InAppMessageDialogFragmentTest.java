/*
 * Shows the in-app message dialog with two pending messages passed in its arguments, then clicks
 * through it and reads the message text and page counter after each step. Pressing next twice on a
 * two-message list must stop at the last page, and one press of previous must return to the first.
 */
package com.obnomex.uilib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.obnomex.R;
import com.obnomex.p4p.inappmsg.InappMessage;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The in-app message dialog pages through the pending messages and stops at both ends. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InAppMessageDialogFragmentTest {

	/**
	 * Builds a message through its five-argument constructor, opened by reflection with
	 * setAccessible. Only the id and text vary; the other three arguments are fixed.
	 */
	static InappMessage message(int id, String text) throws Exception {
		Constructor<InappMessage> c = InappMessage.class.getDeclaredConstructor(int.class, String.class, String.class,
				String.class, JSONObject.class);
		c.setAccessible(true);
		return c.newInstance(id, text, "TEXT", "TEXT", null);
	}

	@Test
	public void pagesThroughPendingMessages() throws Exception {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ArrayList<InappMessage> pending = new ArrayList<InappMessage>();
		pending.add(message(1, "first"));
		pending.add(message(2, "second"));
		Bundle args = new Bundle();
		args.putInt("dialogLayoutResId", R.layout.inapp_message_dialog_compact);
		args.putParcelableArrayList("pendingMessages", pending);
		InAppMessageDialogFragment fragment = new InAppMessageDialogFragment();
		fragment.setArguments(args);
		fragment.show(activity.getSupportFragmentManager(), "messages");
		// Runs the show transaction now and then the main looper, so that getDialog and its views
		// exist for the lookups below.
		activity.getSupportFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();

		TextView text = (TextView) fragment.getDialog().findViewById(R.id.message_text);
		TextView counter = (TextView) fragment.getDialog().findViewById(R.id.page_counter);
		View next = fragment.getDialog().findViewById(R.id.next_button);
		assertEquals("first 1 / 2", text.getText() + " " + counter.getText());
		next.performClick();
		// The second press goes past the end: with two messages the counter must still read 2 / 2.
		next.performClick();
		assertEquals("second 2 / 2", text.getText() + " " + counter.getText());
		fragment.getDialog().findViewById(R.id.prev_button).performClick();
		assertEquals("first 1 / 2", text.getText() + " " + counter.getText());
	}
}
