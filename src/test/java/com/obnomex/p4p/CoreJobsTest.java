/*
 * Exercises the framework's jobs end to end under Robolectric against the stub publisher server:
 * init and its cache fallback, purchases and restore, app-id registration, coupons, trials,
 * download reports, in-app messages, cloud bookmarks, sign-in and the update and maintenance
 * dialogs. All tests share the App singleton, the Session singleton and static AppConfig fields,
 * so tearDown and finally blocks put back what a test changes. Asynchronous work is observed
 * through await, which polls a condition while draining the main looper. The init helper wraps
 * startInitWithKey so a test can block until the listener hands back its InitResult.
 */
package com.obnomex.p4p;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obnomex.p4p.appconfig.EditionDownload;
import com.obnomex.p4p.appconfig.Issue;
import com.obnomex.p4p.appconfig.Product;
import com.obnomex.p4p.appconfig.PurchaseDetails;
import com.obnomex.p4p.appconfig.StorePurchase;
import com.obnomex.p4p.cloud.BookmarkManager;
import com.obnomex.p4p.cloud.CloudBookmarksService;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.cloud.ICloudBookmarksServiceInterface;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageManager;
import com.obnomex.p4p.sso.SSOWebViewActivity;
import com.obnomex.stubserver.PublisherServer;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.download.DownloadTask;

import org.apache.http.auth.AuthScope;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;
import java.util.concurrent.Callable;

/** The framework's jobs through App as the application, against the publisher's server from stubs/. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestApp.class)
public class CoreJobsTest {
	/**
	 * The App singleton from setUp, initialised once per test before any job is started on it.
	 */
	App app;
	/**
	 * Written only by the listener in init; it stays null until onUpdate runs, which is what
	 * init's await waits for.
	 */
	InitResult updated;

	@Before
	public void setUp() throws Exception {
		// The server listens on 18089 on the loopback host, the same host and port the credentials
		// test expects the API password to be scoped to.
		PublisherServer.start(18089);
		app = App.getInstance();
		app.initApp();
	}

	@After
	public void tearDown() {
		// analyticsEnabled is static and the cloud test switches it on, so it is reset here to
		// keep it from leaking into later tests.
		AppConfig.analyticsEnabled = false;
	}

	/**
	 * Polls at most 600 times with 50 ms sleeps, about 30 seconds, then evaluates the condition
	 * once more so that a timeout fails with the message what.
	 */
	static void await(String what, Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 600 && !done.call(); i++) {
			Thread.sleep(50);
			// Robolectric's main looper is paused, so callbacks posted to it only run when it is
			// idled here.
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(what, done.call());
	}

	/** Starts init with an account key (one per test, so each gets its own session) and waits for the listener. */
	InitResult init(String key) throws Exception {
		// Cleared first so that a result left over from an earlier init cannot satisfy the wait at
		// once.
		updated = null;
		app.startInitWithKey(new P4PActivity() {
			@Override
			public void onUpdate(InitResult state) {
				updated = state;
			}
		}, key);
		await("init finished", () -> updated != null);
		return updated;
	}

	/**
	 * Looks the id up in the current state's catalogue; a null here means the issue is not in the
	 * loaded data.
	 */
	Issue issue(int id) {
		return app.getState().getPdfPlaces().getDocumentById(id);
	}

	@Test
	public void sessionSlotsSurviveANewInstance() {
		// Sessions are keyed by account: what account-a saves is invisible under account-b and
		// comes back when account-a is initialised again.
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
		// Slot 7 is not kept by reset, unlike the app id asserted just above.
		assertNull(Session.getInstance().getString(7, null));
	}

	@Test
	public void initLoadsTheCatalogAndFallsBackToTheCacheWhenTheServerIsDown() throws Exception {
		InitResult online = init("account-init");
		// Status 1 is the result loaded from the server; the cached run below reports 2.
		assertEquals(1, online.getStatus());
		assertEquals(7, online.getMainJson().getCompanyId());
		assertEquals("Spielezeit", online.getPdfPlaces().getGroupById(10).getName());
		assertNotNull(issue(2002));
		// a fresh result is handed out again without a new request
		assertSame(online, init("account-init"));

		// The live config is swapped for one whose server URL the test expects to fail, so init
		// has to fall back to the cache.
		AppConfig live = AppConfig.instance;
		AppConfig.instance = new AppConfig("pdftest", "1.0", "CoreTest", "core-key-one", "api", "secret", "http://127.0.0.1:9", 3600,
				null, null, "core-key-two", "core-key-three", null, null);
		try {
			// Without this, init would hand back the fresh online result again, as the assertSame
			// above shows.
			app.invalidateState();
			InitResult cached = init("account-init");
			assertEquals(2, cached.getStatus());
			// Issue 1001 comes from the cache written by the earlier online run.
			assertNotNull(cached.getPdfPlaces().getDocumentById(1001));
			// the failed URL is polled until the network answers again
			assertFalse(Session.isReady());
		} finally {
			// Restored in finally so that a failed assertion does not leave later tests with the
			// offline config or with the network flag down.
			AppConfig.instance = live;
			Session.networkFlag.set(true);
		}
	}

	@Test
	public void purchaseIsConfirmedWithTheServerAndRestored() throws Exception {
		init("account-buy");
		Issue bought = issue(1001);
		Product product = app.getState().getPdfPlaces().findProduct("spielezeit_2026_11_01");
		// The trailing false and the transaction id go with the purchase details to processAction;
		// the wait below ends once no purchase is left unfinished, meaning the server confirmed
		// it.
		app.processAction(new PurchaseDetails(product, bought, "Spielezeit", "spielezeit_2026_11_01"), "GPA.1", false);
		await("purchase confirmed", () -> app.getIssueStore().getUnfinished().isEmpty());

		// The restore list from the payments-list URL must contain the bought product with group
		// id 10 and issue position 1001.
		Result<Vector<BookInfo>> restore = PrintAboApi.fetchPaymentsList(app.getState().getMainJson().getPaymentsList());
		assertTrue(restore.success);
		boolean listed = false;
		for (BookInfo book : restore.data)
			listed |= book.name.equals("spielezeit_2026_11_01") && book.id == 10 && book.position == 1001;
		assertTrue(listed);

		// With local purchases cleared the issue is locked; processState with its last flag true
		// has to bring it back from the server.
		app.getIssueStore().clearPurchases();
		assertFalse(app.getIssueStore().isAvailable(bought));
		assertTrue(app.processState(app.getState(), app.getIssueStore(), app.getDownloadStore(), false, true));
		assertTrue(app.getIssueStore().isAvailable(bought));
	}

	/** The device's app id from the status service, then a fresh one after unregistering it (the udid is the same in every test). */
	AppStatusInfo[] unregisterAndRefresh() {
		// The first refresh gives the known id; after the unregister call succeeds, the second
		// refresh must report a new id that the session has adopted.
		AppStatusInfo known = app.refreshSession(false);
		com.obnomex.p4p.appconfig.AppConfig config = app.getState().getMainJson();
		assertTrue(PrintAboApi.checkRegistration(config.getUnregisterDeviceUrl(), known.appId, Session.getInstance().getDeviceId()).data.success);
		AppStatusInfo fresh = app.refreshSession(false);
		assertTrue(fresh.isNew);
		assertEquals(fresh.appId, Session.getInstance().getAppId());
		return new AppStatusInfo[] {known, fresh};
	}

	@Test
	public void appIdStatusRegisterAndUnregister() throws Exception {
		init("account-appid");
		AppStatusInfo[] ids = unregisterAndRefresh();
		assertNotEquals(ids[0].appId, ids[1].appId);
		AppStatusInfo again = app.refreshSession(false);
		// A third refresh with nothing changed on the server reports neither a new nor a changed
		// id.
		assertFalse(again.isNew || again.appChanged);

		String udid = Session.getInstance().getDeviceId();
		com.obnomex.p4p.appconfig.AppConfig config = app.getState().getMainJson();
		// The register URL answers active for the old id but not for an unknown one.
		assertTrue(PrintAboApi.fetchPaymentStatus(config.getRegisterDeviceUrl(), ids[0].appId, udid).data.active);
		assertFalse(PrintAboApi.fetchPaymentStatus(config.getRegisterDeviceUrl(), "NOSUCHID", udid).data.active);
		// the server now names the other app id: left to the app (onSetResourceId), the session keeps its own
		assertTrue(app.refreshSession(false).appChanged);
		assertEquals(ids[1].appId, Session.getInstance().getAppId());
		// The reset URL succeeds for the old id, while the set-reset-flag URL rejects it.
		assertTrue(PrintAboApi.checkLicense(config.getResetAppIdUrl(), ids[0].appId, udid).data.success);
		assertFalse(PrintAboApi.checkStatus(config.getSetResetFlagUrl(), ids[0].appId, udid).data.success);
	}

	@Test
	public void couponRedemptionOpensItsIssues() throws Exception {
		init("account-coupon");
		// A single-issue coupon gives one entry whose pageNumber 10 is the group and whose
		// position 1001 is the issue.
		Result<Vector<PageEntry>> single = PrintAboApi.fetchAccessList("SPIEL1001");
		assertEquals(1, single.data.size());
		assertEquals(10, single.data.get(0).pageNumber);
		assertEquals(1001, single.data.get(0).position);
		// Syncing those entries unlocks exactly that issue and leaves 2001 in the same group
		// closed.
		app.syncAbos(single.data);
		assertTrue(app.getIssueStore().isAvailable(issue(1001)));
		assertFalse(app.getIssueStore().isAvailable(issue(2001)));

		assertEquals(2, PrintAboApi.fetchAccessList("RAETSELDOCS").data.size());
		Result<Vector<PageEntry>> unknown = PrintAboApi.fetchAccessList("NOCOUPON");
		// An unknown coupon gives the message invalid with an empty list rather than null data.
		assertEquals("invalid", unknown.message);
		assertTrue(unknown.data.isEmpty());
	}

	@Test
	public void trialAccessIsStoredAsProbeEntry() throws Exception {
		init("account-trial");
		// For group 10 and its trial product the server answers cached with size 10; an unknown
		// product answers not cached.
		Result<ContentInfo> access = PrintAboApi.fetchPlaceAccess(10, "probeAbo.spielezeit");
		assertTrue(access.data.cached);
		assertEquals(10, access.data.size);
		// sendProbe stores a purchase whose transaction id is built from the platform, the product
		// and the group number, as checked below.
		app.sendProbe(issue(1002), access.data, false);
		boolean stored = false;
		for (StorePurchase p : app.getIssueStore().getPurchases())
			stored |= p.getProductId().equals("probeAbo.spielezeit") && p.getTransactionId().equals("android.probeAbo.10.2026-12-01");
		assertTrue(stored);
		assertFalse(PrintAboApi.fetchPlaceAccess(10, "no.such.product").data.cached);
	}

	@Test
	public void finishedDownloadIsReported() throws Exception {
		init("account-report");
		// The report is only expected while the session is active, hence this precondition.
		assertTrue(AppConfig.instance.isSessionActive());
		EditionDownload record = app.getDownloadStore().getOrCreateEntitlement(issue(1001), new String[] {"spielezeit_2026_11_01"});
		// Finishing the record with a null argument is enough to trigger its upload, which the
		// wait then observes through isUploaded.
		record.onDone(null);
		await("report sent", record::isUploaded);
	}

	@Test
	public void inAppMessagesAreFetchedAndConfirmed() throws Exception {
		// a fresh server: no message confirmed yet by this device (the udid is the same in every test)
		PublisherServer.start(18089).stop();
		PublisherServer.start(18089);
		init("account-messages");
		// The count is captured before confirming so that the wait can check for exactly one
		// message fewer.
		int pending = InappMessageManager.getInstance().getPendingMessages().size();
		assertTrue(pending > 0);
		InappMessage text = InappMessageManager.getInstance().getPendingMessages().get(0);
		InappMessageManager.getInstance().confirmMessage(null, text);
		await("message confirmed", () -> InappMessageManager.getInstance().getPendingMessages().size() == pending - 1);
		// Refreshing fetches from the server again, so the confirmed id staying away proves the
		// server recorded the confirmation and not just a local removal.
		InappMessageManager.getInstance().refresh();
		for (InappMessage m : InappMessageManager.getInstance().getPendingMessages())
			assertNotEquals(text.getId(), m.getId());
	}

	@Test
	public void bookmarksAreSyncedToTheCloudStore() throws Exception {
		init("account-cloud");
		// Gives this test a fresh app id, since the key-value store URL below is keyed by the
		// session's app id.
		unregisterAndRefresh();
		AppConfig.analyticsEnabled = true;
		// After swapping, the manager has to become ready before bookmarks can be set and synced.
		CloudManager.swapInstance();
		await("cloud ready", CloudManager::isReady);
		BookmarkManager.setBookmark(1001, 0);
		BookmarkManager.sync();
		// The store is read straight from the PITCService endpoint and polled until the synced
		// bookmark's key appears in its body.
		String url = app.getState().getMainJson().getParameter("PITCService") + "kvstore?appId=" + Session.getInstance().getAppId();
		await("bookmark stored", () -> HttpHelper.get(url).getBody().contains("bmp_1001_1"));

		// the bookmark service: a page flag is the last-read page, and remove takes the bookmark away
		ICloudBookmarksServiceInterface service = (ICloudBookmarksServiceInterface) Robolectric.buildService(CloudBookmarksService.class).create().get().onBind(null);
		service.setPageFlag(1001, 4);
		assertEquals(4, service.getBookmarkState(1001));
		assertTrue(service.hasBookmark(1001, 0));
		service.removeBookmark(1001, 0);
		assertFalse(service.hasBookmark(1001, 0));
		// Removing the bookmark leaves the page flag set before untouched.
		assertEquals(4, service.getBookmarkState(1001));
	}

	@Test
	public void ssoLoginAndLogout() throws Exception {
		init("account-sso");
		String login = app.getSsoSession().getLoginUrl();
		// The login page carries the setParams function that the sign-in screen later calls with
		// the device details.
		assertTrue(HttpHelper.get(login).getBody().contains("setParams"));
		// the sign-in page's form, as the user sends it from the web view
		HttpURLConnection c = (HttpURLConnection) new URL(login).openConnection();
		// Redirects are not followed so that the Location header of the success redirect can be
		// read and fed to the session.
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("email=leser%40example.org&password=lesen&udid=" + Session.getInstance().getDeviceId()).getBytes("UTF-8"));
		}
		String success = c.getHeaderField("Location");
		// A success URL on another host is refused; only the redirect from the sign-in host is
		// accepted.
		assertFalse(app.getSsoSession().processLoginSuccessUrl("http://elsewhere.example/webview/A/B"));
		assertTrue(app.getSsoSession().processLoginSuccessUrl(success));
		await("signed in", () -> "SSO4711".equals(Session.getInstance().getString(Session.SSO_ID, null)));

		// Disposing the sign-in ends the server session, after which the stored sign-in id goes
		// back to null.
		app.disposeSso();
		await("signed out", () -> Session.getInstance().getString(Session.SSO_ID, null) == null);
	}

	@Test
	public void browserAndSsoScreensOpenTheirPages() throws Exception {
		init("account-screens");
		String impressum = app.getState().getMainJson().getImpressumUrl();
		Intent browse = new Intent(app, InappBrowserActivity.class).putExtra("EXTRA_URL", impressum).putExtra("EXTRA_TITLE", "Impressum");
		InappBrowserActivity browser = Robolectric.buildActivity(InappBrowserActivity.class, browse).setup().get();
		assertEquals("Impressum", ((TextView) browser.findViewById(com.obnomex.R.id.titleText)).getText().toString());
		// The browser screen loads the URL given in its intent and shows the given title.
		assertEquals(impressum, Shadows.shadowOf((WebView) browser.findViewById(com.obnomex.R.id.webView)).getLastLoadedUrl());
		browser.closeActivity(null);
		assertTrue(browser.isFinishing());

		Intent login = new Intent(app, SSOWebViewActivity.class).putExtra("EXTRA_ENTRY_POINT", "login");
		SSOWebViewActivity sso = Robolectric.buildActivity(SSOWebViewActivity.class, login).setup().get();
		WebView page = (WebView) sso.findViewById(com.obnomex.R.id.ssoWebView);
		assertEquals(app.getSsoSession().getLoginUrl(), Shadows.shadowOf(page).getLastLoadedUrl());
		// the device's details go to the sign-in host's pages only
		WebViewClient client = Shadows.shadowOf(page).getWebViewClient();
		// Finishing a page on a foreign host must not inject anything, so the last loaded URL
		// stays the login page.
		client.onPageFinished(page, "http://elsewhere.example/login");
		assertEquals(app.getSsoSession().getLoginUrl(), Shadows.shadowOf(page).getLastLoadedUrl());
		client.onPageFinished(page, app.getSsoSession().getLoginUrl());
		// On the login page itself the client injects a javascript call to setParams whose first
		// argument is the device id.
		assertTrue(Shadows.shadowOf(page).getLastLoadedUrl().startsWith("javascript:setParams('" + Session.getInstance().getDeviceId()));
	}

	@Test
	public void apiCredentialsGoToTheAppsServerOnly() {
		// Both the generic credential client and the download client are checked with the same
		// scope rules.
		for (HttpClient client : new HttpClient[] {HttpHelper.createCredentialClient("api", "secret"), DownloadTask.createHttpClient()}) {
			CredentialsProvider credentials = ((DefaultHttpClient) client).getCredentialsProvider();
			// The password is scoped to the loopback host on port 18089; any other host gets no
			// credentials.
			assertEquals("secret", credentials.getCredentials(new AuthScope("127.0.0.1", 18089)).getPassword());
			assertNull(credentials.getCredentials(new AuthScope("elsewhere.example", 18089)));
		}
	}

	@Test
	public void forcedUpdateAndMaintenanceDialogs() throws Exception {
		InitResult online = init("account-dialogs");
		// An activity is set up before the dialogs are requested; its getString also supplies the
		// expected maintenance text.
		P4PActivity activity = Robolectric.buildActivity(P4PActivity.class).setup().get();
		// Status 100 with the online config leads to the forced-update dialog showing that
		// config's update text.
		InitResult update = new InitResult(100);
		update.setMainJson(online.getMainJson());
		app.setState(update);
		app.handleInitResult();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(online.getMainJson().getUpdateText(), Shadows.shadowOf(dialog).getMessage().toString());

		// Status -1001 leads to the maintenance dialog, which needs no config.
		app.setState(new InitResult(-1001));
		app.handleInitResult();
		assertEquals(activity.getString(com.obnomex.R.string.p4p_maintenance),
				Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
