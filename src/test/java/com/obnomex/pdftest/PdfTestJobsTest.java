/*
 * Drives the pdftest app through its own screens under Robolectric against the stub publisher
 * server: archive downloads and opening, article variants, the zoom choice, select-and-delete,
 * bookmarks, the file opener, the trial on start, menu entries and the ad page of the SAS reader.
 * Screens come from the PdfTestScreens helpers, and the activity a click fires is read back with
 * started, which fails when nothing was fired. A reader opened by a test is kept in the reader
 * field so tearDown closes it even after a failure. Readers are built through openReader, which
 * waits until the document's pages are available.
 */
package com.obnomex.pdftest;

import static com.obnomex.pdftest.PdfTestScreens.download;
import static com.obnomex.pdftest.PdfTestScreens.grid;
import static com.obnomex.pdftest.PdfTestScreens.startMain;
import static com.obnomex.pdf.ReaderTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Session;
import com.obnomex.p4p.bookmarks.PageStore;
import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.ReaderTestSupport;
import com.obnomex.stubserver.PublisherServer;
import com.obnomex.uilib.InAppMessageDialogFragment;
import com.obnomex.util.download.ZipDirectory;
import com.obnomex.util.download.ZipDownloadManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** The jobs of the pdftest app, through its own screens, against the publisher's server from stubs/. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PdfTestApp.class)
public class PdfTestJobsTest {
	/**
	 * Set by tests that open a reader; a test that closes its reader itself sets this back to null
	 * so tearDown does not close it a second time.
	 */
	PdfReaderActivity reader;

	@After
	public void tearDown() {
		if (reader != null)
			reader.layoutCloseReader(null);
	}

	/**
	 * For checks that a click opened something; tests that expect nothing to start call
	 * getNextStartedActivity directly instead.
	 */
	static Intent started(android.app.Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertNotNull("nothing started", i);
		return i;
	}

	/** A PDF of the server's data (stubs/server/pdf) copied into the app's files. */
	static File pdf(String name) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		// REPLACE_EXISTING keeps a second copy into the same file from failing when an earlier
		// test already put it there.
		Files.copy(new File("stubs/server/pdf/" + name).toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return f;
	}

	static PdfReaderActivity openReader(Class<? extends PdfReaderActivity> type, Intent intent) throws Exception {
		ReaderTestSupport.keepJvm();
		PdfReaderActivity r = Robolectric.buildActivity(type, intent).setup().visible().get();
		// getDocumentPages is static and can throw a NullPointerException before a document is
		// loaded, which counts as not loaded yet.
		waitFor(() -> {
			try {
				return PdfReaderActivity.getDocumentPages().length > 0;
			} catch (NullPointerException notYet) {
				return false;
			}
		}, 10000);
		return r;
	}

	@Test
	public void archiveDownloadsAnIssueAndOpensItWithThePublicationsZoom() throws Exception {
		PdfTestMainActivity main = startMain();
		// The stub catalogue shows four issues; only cell 0 is downloaded here.
		assertEquals(4, grid(main).getAdapter().getCount());
		View cell = download(main, 0);
		// Downloading alone starts nothing; the reader only opens on the click that follows.
		assertNull(shadowOf(main).getNextStartedActivity());
		grid(main).performItemClick(cell, 0, 0);
		Intent open = started(main);
		assertEquals(PdfReaderActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getStringExtra("PDF_FILE_PATH").endsWith("1001.pdf"));
		// The zoom flags come from the publication: portrait zoom on, landscape zoom off.
		assertTrue(open.getBooleanExtra("pdfPortrait50zoom", false));
		assertFalse(open.getBooleanExtra("pdfLandscape50zoom", true));

		// with its PDF gone the issue opens nothing
		assertTrue(new File(open.getStringExtra("PDF_FILE_PATH")).delete());
		grid(main).performItemClick(cell, 0, 0);
		assertNull(shadowOf(main).getNextStartedActivity());

		// a recreated screen keeps its one archive
		ActivityController<PdfTestMainActivity> again = Robolectric.buildActivity(PdfTestMainActivity.class).setup();
		// Recreating must not add a second archive fragment to the container.
		again.recreate();
		assertEquals(1, ((ViewGroup) again.get().findViewById(R.id.fragment_container)).getChildCount());

		// after a restart, a new version of the issue (another hash) clears the finished download
		ZipDirectory done = ((ArchivViewHolder) cell.getTag()).job;
		// Initialising the manager again stands for a restart; asking for the same directory and
		// entry with another hash returns a job in state 0 and removes the finished download's
		// directory.
		ZipDownloadManager.init(main, App.getInstance().getExternalDir());
		ZipDirectory update = ZipDownloadManager.getInstance().getOrCreate(done.getDirectoryName(), done.getEntryName(), "new-version", done.getTotal());
		assertEquals(0, update.getState());
		assertFalse(done.getDirectory().exists());
	}

	@Test
	public void articleLinkOfADownloadedIssueOpensTheArticleViewWhoseSizeButtonsSwitchItsVariants() throws Exception {
		PdfTestMainActivity main = startMain();
		grid(main).performItemClick(download(main, 0), 0, 0);
		reader = openReader(PdfReaderActivity.class, started(main));
		// The media of page 0 is a link to an article, which the reader handles by starting the
		// article view checked below.
		assertTrue(reader.handleLink(PdfReaderActivity.getContentIndex().getMediaForPage(0)));
		Intent started = started(reader);
		assertEquals(PdfArticleViewActivity.class.getName(), started.getComponent().getClassName());
		PdfArticleViewActivity article = Robolectric.buildActivity(PdfArticleViewActivity.class, started).setup().visible().get();
		final ViewGroup pager = (ViewGroup) article.findViewById(R.id.articlesPager);
		waitFor(() -> pager.getChildCount() > 0, 5000);
		// Reads the URL last loaded by the web view of the pager's first page.
		Supplier<String> shown = () -> shadowOf((WebView) ((ViewGroup) pager.getChildAt(0)).getChildAt(0)).getLastLoadedUrl();
		// The article files sit in the media directory passed in the intent, loaded as file URLs.
		String dir = "file://" + new File(started.getStringExtra("pdfMediaDirPath")).getAbsolutePath();
		assertEquals(dir + "/artikel.html", shown.get());
		// One bigger click gives the big variant; from there two smaller clicks are needed to
		// reach the small one.
		ReaderTestSupport.clickText(article.getWindow().getDecorView(), article.getString(R.string.pdf_button_bigger));
		assertEquals(dir + "/artikel_big.html", shown.get());
		ReaderTestSupport.clickText(article.getWindow().getDecorView(), article.getString(R.string.pdf_button_smaller));
		ReaderTestSupport.clickText(article.getWindow().getDecorView(), article.getString(R.string.pdf_button_smaller));
		assertEquals(dir + "/artikel_small.html", shown.get());
	}

	@Test
	public void longPressChoosesTheZoomThenOpens() throws Exception {
		PdfTestMainActivity main = startMain();
		// A long press on a cell that is not downloaded is not handled and opens no dialog.
		assertFalse(grid(main).getOnItemLongClickListener().onItemLongClick(grid(main), grid(main).getChildAt(1), 1, 1));
		View cell = download(main, 0);
		assertTrue(grid(main).getOnItemLongClickListener().onItemLongClick(grid(main), cell, 0, 0));
		AlertDialog options = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		final ListView list = options.getListView();
		waitFor(() -> list.getChildCount() == 2, 5000); // the choices are laid out, checked as the publication says
		assertTrue(list.isItemChecked(0));
		assertFalse(list.isItemChecked(1));
		// Clicking both choices toggles them, so portrait ends unchecked and landscape checked, as
		// the extras below show.
		list.performItemClick(list.getChildAt(0), 0, 0);
		list.performItemClick(list.getChildAt(1), 1, 1);
		options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button's action is posted to the main looper, so idling is needed before
		// the reader's intent exists.
		shadowOf(Looper.getMainLooper()).idle();
		Intent open = started(main);
		assertFalse(open.getBooleanExtra("pdfPortrait50zoom", true));
		assertTrue(open.getBooleanExtra("pdfLandscape50zoom", false));
	}

	@Test
	public void selectModeDeletesTheConfirmedIssues() throws Exception {
		final PdfTestMainActivity main = startMain();
		download(main, 0);
		View select = main.findViewById(R.id.first_panel), cancel = main.findViewById(R.id.second_panel), delete = main.findViewById(R.id.third_panel);
		// Select mode hides the select panel, shows cancel and leaves delete disabled until a
		// downloaded issue is picked.
		select.performClick();
		assertEquals(View.GONE, select.getVisibility());
		assertEquals(View.VISIBLE, cancel.getVisibility());
		assertFalse(delete.isEnabled());
		grid(main).performItemClick(grid(main).getChildAt(1), 1, 1); // not downloaded: cannot be selected
		assertFalse(delete.isEnabled());
		grid(main).performItemClick(grid(main).getChildAt(0), 0, 0);
		assertTrue(delete.isEnabled());
		// The check mark is updated asynchronously, so the test waits for it before deleting.
		waitFor(() -> grid(main).getChildAt(0).findViewById(R.id.check_mark).isEnabled(), 5000);
		delete.performClick();
		// Delete asks for confirmation; only the positive button removes the issue and leaves
		// select mode.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, select.getVisibility());
		// The job returns to state 0 and the download store no longer holds a subscription for
		// issue 1001.
		waitFor(() -> ((ArchivViewHolder) grid(main).getChildAt(0).getTag()).job.getState() == 0, 10000);
		assertNull(App.getInstance().getDownloadStore().getSubscription(1001));
	}

	@Test
	public void bookmarksFromTheMenuOpenAtThePageAndDelete() throws Exception {
		final PdfTestMainActivity main = startMain();
		grid(main).performItemClick(download(main, 0), 0, 0);
		Intent first = started(main);
		final String group = first.getStringExtra("PDF_BOOKMARKS_PREFFIX");
		reader = openReader(PdfReaderActivity.class, first);
		// Adds a bookmark for raw page index 1, then waits until the issue's page group records
		// it.
		reader.downloadPages(new int[] {1});
		waitFor(() -> PageStore.getInstance().loadGroup(group).hasRevision(1), 10000);
		reader.layoutCloseReader(null);
		reader = null;

		shadowOf(main).clickMenuItem(R.id.menu_bookmarks);
		waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof PdfTestBookmarksFragment, 5000);
		final PdfTestBookmarksFragment bookmarks = (PdfTestBookmarksFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		waitFor(() -> bookmarks.gridView.getChildCount() == 1, 5000);
		View cell = bookmarks.gridView.getChildAt(0);
		// Raw index 1 is listed as Page 2, and opening it passes 1 as the start page.
		assertEquals("Page 2", ((TextView) cell.findViewById(R.id.title_text)).getText().toString());
		bookmarks.gridView.performItemClick(cell, 0, 0);
		Intent open = started(main);
		assertTrue(open.getStringExtra("PDF_FILE_PATH").endsWith("1001.pdf"));
		assertEquals(1, open.getIntExtra("PDF_START_LOGICAL_PAGE_IDX", -1));

		// The first panel enters select mode, in which a click on the cell selects it instead of
		// opening it.
		bookmarks.firstPanel.performClick();
		bookmarks.gridView.performItemClick(bookmarks.gridView.getChildAt(0), 0, 0);
		// the delete task empties the list the grid shows in the background: it runs once the grid has laid out
		List<Runnable> background = new ArrayList<Runnable>();
		// Background tasks are collected instead of run so that they only run after the
		// confirmation and the layout pass.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		bookmarks.thirdPanel.performClick();
		// delete asks first
		assertTrue(background.isEmpty());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		background.forEach(Runnable::run);
		waitFor(() -> bookmarks.gridView.getAdapter().getCount() == 0, 10000);
		assertFalse(PageStore.getInstance().loadGroup(group).hasRevision(1));

		// The back menu item returns the container to the archive fragment.
		shadowOf(main).clickMenuItem(R.id.menu_back);
		waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof PdfTestArchivFragment, 5000);
	}

	@Test
	public void fileOpenerOpensALocalPdfGivenAsIntentData() throws Exception {
		File pdf = pdf("1001.pdf");
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf");
		List<ResolveInfo> handlers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(view, 0);
		// The ACTION_VIEW intent for a PDF file resolves first to the file opener.
		assertEquals(FileOpenerActivity.class.getName(), handlers.get(0).activityInfo.name);
		FileOpenerActivity opener = Robolectric.buildActivity(FileOpenerActivity.class, view).setup().get();
		assertEquals(pdf.getAbsolutePath(), ((TextView) opener.findViewById(R.id.file_path)).getText().toString());
		((CheckBox) opener.findViewById(R.id.landscape_zoom)).setChecked(true);
		// With only the landscape box checked, the opener starts the reader with landscape zoom
		// on, portrait zoom off and media enabled.
		opener.findViewById(R.id.open_button).performClick();
		Intent open = started(opener);
		assertEquals(pdf.getAbsolutePath(), open.getStringExtra("PDF_FILE_PATH"));
		assertFalse(open.getBooleanExtra("pdfPortrait50zoom", true));
		assertTrue(open.getBooleanExtra("pdfLandscape50zoom", false));
		assertTrue(open.getBooleanExtra("PDF_HAS_MEDIA", false));
	}

	/**
	 * Sends a POST without a body and returns the whole response decoded as UTF-8.
	 */
	static String post(String url) throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
		c.setRequestMethod("POST");
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	@Test
	public void applyStateStartsTheTrialOfTheFirstAutoDownloadPublication() throws Exception {
		// a fresh reader: this device leaves the app id that other tests may have bought with (nothing to restore)
		PublisherServer.start(PdfTestScreens.PORT);
		// The test derives the device's udid from Session.md5 of the Wi-Fi MAC address and the app
		// name.
		final String api = "http://127.0.0.1:18089/api/pdftest/", udid = Session.md5(Session.getWifiMac(RuntimeEnvironment.getApplication()) + "pdftest");
		// The status call returns a JSON array whose first object holds the app id this device is
		// registered with, which is then unregistered.
		post(api + "unregister?udid=" + udid + "&appid=" + new org.json.JSONArray(post(api + "status?udid=" + udid)).getJSONObject(0).getString("appId"));
		startMain();
		// the first publication with single issues and autoDownloadCount > 0 (20, not 10) gets its trial for its latest
		// issue: recorded by the app, then sent to the server with the other pending entries
		waitFor(() -> post(api + "restore?udid=" + udid).contains("\"groupID\":20,\"issueID\":2002"), 10000);
		// Group 10 has no trial entry on the server, matching the rule that only the first
		// auto-download publication gets one.
		assertFalse(post(api + "restore?udid=" + udid).contains("\"groupID\":10"));
	}

	@Test
	public void menuSendsSupportMailShowsMessagesAndTheUpdateCheckReport() throws Exception {
		final PdfTestMainActivity main = startMain();
		// The support menu item fires a mail intent whose subject and text name the app.
		shadowOf(main).clickMenuItem(R.id.menu_support);
		Intent mail = started(main);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:leserservice@example.org", mail.getDataString());
		assertEquals("pdftest support", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("pdftest feedback"));

		// The forced update check shows its results in a dialog rather than starting anything.
		shadowOf(main).clickMenuItem(R.id.menu_force_update_check);
		AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("ForceUpdateCheck test results", shadowOf(report).getTitle().toString());
		assertTrue(shadowOf(report).getMessage().toString().contains("This dialog shows results of ForceUpdateCheck"));

		shadowOf(main).clickMenuItem(R.id.menu_hello_messages);
		// The hello-messages item and the in-app-messages item both show an
		// InAppMessageDialogFragment; the first is dismissed so that the second can be found.
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("") instanceof InAppMessageDialogFragment, 5000);
		((InAppMessageDialogFragment) main.getSupportFragmentManager().findFragmentByTag("")).dismiss();
		shadowOf(main).clickMenuItem(R.id.menu_inapp_messages);
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("") instanceof InAppMessageDialogFragment, 5000);
	}

	@Test
	public void sasReaderInsertsItsAdPageAfterAPageOfType3() throws Exception {
		// Opens the 2002 issue in the SAS reader, starting at raw page 3.
		Intent intent = com.obnomex.pdf.PdfReaderConfig.createIntentBuilder(RuntimeEnvironment.getApplication(), pdf("2002.pdf")).setStartRawPage(3).getIntent();
		final PdfReaderActivity sas = reader = openReader(PdfSASTestReaderActivity.class, intent.setClass(RuntimeEnvironment.getApplication(), PdfSASTestReaderActivity.class));
		// The ad page is inserted at index 4, right after page 3, which stays a normal page; no
		// page is returned for index 5.
		waitFor(() -> sas.getPage(4) != null && sas.getPage(4).isCustom(), 10000);
		assertFalse(sas.getPage(3).isCustom());
		assertNull(sas.getPage(5));
	}
}
