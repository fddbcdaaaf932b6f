/*
 * Checks the server's messages through the settings, and a coupon message end to end. The first
 * test waits until InappMessageManager holds messages after the start, then opens each settings
 * entry and finds the dialog fragment under its tag. The second builds its own data directory for
 * the publisher server, links the shared folders into it, adds a coupon page and a COUPON entry to
 * publisher.json, sets the stubserver.data property to it before startMain starts the server, and
 * afterwards clears the property and stops the server.
 */
package com.obnomex.cobi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

import com.obnomex.cobispiele.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.appconfig.Issue;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageManager;
import com.obnomex.pdf.ReaderTestSupport;
import com.obnomex.stubserver.PublisherServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

/**
 * The settings offer the server's in-app and hello messages, and each entry shows them in the app's message dialog;
 * a coupon message redeems its coupon.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	@Test
	public void inAppAndHelloMessagesOfTheServerAreShownFromTheSettings() throws Exception {
		MainActivity main = CobiScreens.startMain();
		ReaderTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// SettingsActivity is built only after the manager is initialised and holds at
				// least one message, so the message entries can show.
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
		// no message opens an issue: that takes a purchase or a coupon the user redeems
		assertFalse(App.getInstance().getIssueStore().isAvailable(main.coverAdapter.getItems().get(1)));
	}

	@Test
	public void couponMessageRedeemsItsCouponAndShowsItsPage() throws Exception {
		// the test's own server: the data of stubs/server with a coupon message and its page
		File data = Files.createTempDirectory("coupon-server").toFile();
		// The pdf, icons and template folders are linked rather than copied, so the server reads
		// the same files as stubs/server; only pages and publisher.json differ.
		for (String dir : new String[] {"pdf", "icons", "template"})
			Files.createSymbolicLink(new File(data, dir).toPath(), new File("stubs/server", dir).getAbsoluteFile().toPath());
		new File(data, "pages").mkdir();
		Files.write(Paths.get(data.getPath(), "pages", "coupon.html"), "<html><body>{{COUPON_PDF_PLACES}}</body></html>".getBytes("UTF-8"));
		// The entry is spliced in just before the closing of the array that precedes "users"; if
		// publisher.json lacks that exact text nothing is added, and the lookup of id 3 below
		// fails with NoSuchElementException.
		String json = new String(Files.readAllBytes(Paths.get("stubs/server/publisher.json")), "UTF-8").replace("\n],\n\"users\"",
				",\n{\"id\": 3, \"type\": \"COUPON\", \"format\": \"html\", \"msg\": \"{base}/pdf/{app}/page/coupon.html\", \"couponCode\": \"ALLES14\"}\n],\n\"users\"");
		Files.write(Paths.get(data.getPath(), "publisher.json"), json.getBytes("UTF-8"));
		System.setProperty("stubserver.data", data.getPath());
		try {
			final MainActivity main = CobiScreens.startMain();
			final Issue latest = main.coverAdapter.getItems().get(1);
			// Waits for both effects of the coupon message: the issue at position 1 becomes
			// available and the message dialog is added.
			ReaderTestSupport.waitFor(() -> App.getInstance().getIssueStore().isAvailable(latest)
					&& main.getSupportFragmentManager().findFragmentByTag("") != null, CobiScreens.WAIT_MS);
			InappMessage coupon = InappMessageManager.getInstance().getMessages().stream().filter(m -> m.getId() == 3).findFirst().get();
			assertEquals("HTML", coupon.getType());
			// The page template holds only the placeholder, so the publication's name in the
			// stored index.html can only come from the app filling that placeholder in.
			String page = new String(Files.readAllBytes(new File(coupon.getDirectory(), "index.html").toPath()), "UTF-8");
			assertTrue(page, page.contains(latest.getPublication().getName()));
		} finally {
			System.clearProperty("stubserver.data");
			PublisherServer.start(CobiScreens.PORT).stop();
		}
	}
}
