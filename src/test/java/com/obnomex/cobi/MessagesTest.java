package com.obnomex.cobi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

import com.obnomex.cobispiele.R;
import com.obnomex.p4p.inappmsg.InappMessageManager;
import com.obnomex.pdf.ReaderTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** The settings offer the server's in-app and hello messages, and each entry shows them in the app's message dialog. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	@Test
	public void inAppAndHelloMessagesOfTheServerAreShownFromTheSettings() throws Exception {
		CobiScreens.startMain();
		ReaderTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return InappMessageManager.isInitialized() && InappMessageManager.getInstance().getMessages().size() > 0;
			}
		}, CobiScreens.WAIT_MS);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		View entry = settings.findViewById(R.id.settInAppMsgBtn);
		assertEquals(View.VISIBLE, entry.getVisibility());
		entry.performClick();
		CobiScreens.idle();
		Fragment dialog = settings.getSupportFragmentManager().findFragmentByTag("");
		assertNotNull(dialog);
		assertNotNull(dialog.getView().findViewById(com.obnomex.R.id.message_text));
		((DialogFragment) dialog).dismiss();
		CobiScreens.idle();

		View hello = settings.findViewById(R.id.settHelloMsgBtn);
		assertEquals(View.VISIBLE, hello.getVisibility());
		hello.performClick();
		CobiScreens.idle();
		assertNotNull(settings.getSupportFragmentManager().findFragmentByTag(""));
	}
}
