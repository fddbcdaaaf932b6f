/*
 * Runs push registration and delivery against the stub server with CoreTestApp. After the app's
 * init with a key finishes, the test starts PushRegistrar on a file, calls PushService.register
 * and runs the GCM intent service that call starts. It waits until the registrar reports a
 * registration, and a second start on the same file and key must still report it. A RECEIVE intent
 * with a message must then produce a notification whose content intent opens MainActivity with
 * that message.
 */
package com.obnomex.pushlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.obnomex.cobi.MainActivity;
import com.obnomex.cobispiele.GCMIntentService;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.CoreTestApp;
import com.obnomex.p4p.InitResult;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.stubserver.PublisherServer;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** Push: the registration id reaches the push server from stubs/, a pushed message shows the notification. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestApp.class)
public class PushJobTest {
	/**
	 * Set by the init callback and polled by await.
	 */
	InitResult updated;

	/**
	 * Polls up to 400 times with 50 ms pauses, about 20 s, idling the main looper each round so
	 * posted results run. It then asserts once more, using what as the message.
	 */
	static void await(String what, Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 400 && !done.call(); i++) {
			Thread.sleep(50);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(what, done.call());
	}

	@Test
	public void registrationReachesTheServerAndAMessageShowsTheNotification() throws Exception {
		PublisherServer.start(18089);
		App app = App.getInstance();
		app.initApp();
		app.startInitWithKey(new P4PActivity() {
			@Override
			public void onUpdate(InitResult state) {
				updated = state;
			}
		}, "account-push");
		await("init finished", () -> updated != null);
		app.setActivityClass(MainActivity.class);
		// The sender id is set on the static config before registration starts.
		AppConfig.instance.gcmSenderId = "4711";
		String path = new File(app.getFilesDir(), "registrar.push").getPath();
		byte[] key = AppConfig.instance.deriveKey3("push");
		PushRegistrar.start(path, key);
		// A package record named com.google.android.gsf is installed in the shadow package manager
		// before PushService.register is called.
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		Shadows.shadowOf(app.getPackageManager()).installPackage(gsf);

		PushService.register(app);
		// register starts the GCM intent service; Robolectric only records the start, so the test
		// runs the service by hand.
		Intent registration = Shadows.shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
		Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
		await("token registered with the push server", () -> PushRegistrar.getInstance().isRegistered());
		// Restarting from the same file and key must still report the registration.
		PushRegistrar.start(path, key);
		assertTrue("token kept in the registrar file", PushRegistrar.getInstance().isRegistered());

		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Heft 12 ist da");
		Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 2);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The test expects the notification under id 124.
		await("notification shown", () -> Shadows.shadowOf(nm).getNotification(124) != null);
		Notification n = Shadows.shadowOf(nm).getNotification(124);
		// The saved intent behind the content intent shows which activity a tap opens and that the
		// message travels along as an extra.
		Intent target = Shadows.shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), target.getComponent().getClassName());
		assertEquals("Heft 12 ist da", target.getStringExtra("message"));
		assertNotNull(n.tickerText);
	}
}
