package com.obnomex.p4p;

import static org.junit.Assert.*;

import android.os.Looper;

import com.obnomex.stubserver.PublisherServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.Vector;

/** The framework's jobs through App as the application, against the publisher's server from stubs/. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestApp.class)
public class CoreJobsTest {
	App app;
	InitResult updated;

	@Before
	public void setUp() throws Exception {
		PublisherServer.start(18089);
		app = App.getInstance();
		app.initApp();
	}

	/** Starts init with an account key and waits for the listener. */
	InitResult init(String key) throws Exception {
		updated = null;
		app.startInitWithKey(new P4PActivity() {
			@Override
			public void onUpdate(InitResult state) {
				updated = state;
			}
		}, key);
		for (int i = 0; i < 600 && updated == null; i++) {
			Thread.sleep(50);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull("init finished", updated);
		return updated;
	}

	@Test
	public void sessionSlotsSurviveANewInstance() {
		Session.init(app, "account-a", "uid");
		Session.getInstance().putString(Session.APP_ID, "APP0000001");
		Session.getInstance().putString(7, "stamp");
		Session.getInstance().save();
		Session.init(app, "account-b", "uid");
		assertNull(Session.getInstance().getAppId());
		Session.init(app, "account-a", "uid");
		assertEquals("APP0000001", Session.getInstance().getAppId());
		assertEquals("stamp", Session.getInstance().getString(7, null));
		// a reset keeps only a 10-character app id
		Session.getInstance().reset();
		assertEquals("APP0000001", Session.getInstance().getAppId());
		assertNull(Session.getInstance().getString(7, null));
	}

	@Test
	public void initLoadsTheCatalogAndFallsBackToTheCacheWhenTheServerIsDown() throws Exception {
		InitResult online = init("account-init");
		assertEquals(1, online.getStatus());
		assertEquals("pdftest", online.getMainJson().getRawJson().contains("\"pdftest\"") ? "pdftest" : null);
		assertNotNull(online.getPdfPlaces().getGroupById(10));
		assertNotNull(online.getPdfPlaces().getDocumentById(2002));

		AppConfig live = AppConfig.instance;
		AppConfig.instance = new AppConfig("pdftest", "1.0", "CoreTest", "core-key-one", "api", "secret", "http://127.0.0.1:9", 3600,
				null, null, "core-key-two", "core-key-three", null, null);
		try {
			app.invalidateState();
			InitResult cached = init("account-init");
			assertEquals(2, cached.getStatus());
			assertNotNull(cached.getPdfPlaces().getDocumentById(1001));
		} finally {
			AppConfig.instance = live;
		}
	}
}
