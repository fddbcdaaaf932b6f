/*
 * Application class that configures the reader library from TestSettings, turns each init result
 * into a sorted archive, and starts an automatic download after state is applied. createConfig
 * loads the settings, builds the AppConfig, sets global AppConfig flags and initialises the media
 * and page stores and the reader activity set; filterState then flattens every product group's
 * documents, sorts them with Issue.mediaDateOrder and makes the first one the current item. It
 * also serves as its own item filter, accepting every issue and giving each the same single
 * license id.
 */
package com.obnomex.pdftest;

import com.obnomex.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.BookInfo;
import com.obnomex.p4p.ActivateTask;
import com.obnomex.p4p.DataLoadTask;
import com.obnomex.p4p.InitResult;
import com.obnomex.p4p.appconfig.Issue;
import com.obnomex.p4p.appconfig.ItemCache;
import com.obnomex.p4p.appconfig.ItemFilter;
import com.obnomex.p4p.appconfig.PeriodType;
import com.obnomex.p4p.appconfig.Product;
import com.obnomex.p4p.appconfig.ProductDetails;
import com.obnomex.p4p.appconfig.ProductGroup;
import com.obnomex.p4p.appconfig.SubscriptionCache;
import com.obnomex.p4p.bookmarks.PageStore;
import com.obnomex.p4p.c.MediaStore;
import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.pdf.PdfHTML5Activity;
import com.obnomex.pdf.PdfIndexActivity;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfReaderConfigBuilder;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class PdfTestApp extends App implements ItemFilter {

	/**
	 * Returned directly from getIds for every issue, so all callers receive this same array.
	 */
	private static final String[] licenseIds = new String[] { "free-P4PDemoAndroid" };

	@Override
	public final InitResult filterState(InitResult state) {

		// With no groups the archive becomes an empty vector and the current item is left as it
		// was.
		if (state.getPdfPlaces().getGroups().size() > 0) {

			// Selects and sorts documents
			Vector<Issue> articles = new Vector<Issue>();

			for (ProductGroup group : state.getPdfPlaces().getGroups()) {
				articles.addAll(group.getDocuments());
			}

			// Whatever Issue.mediaDateOrder ranks first becomes the current item below.
			Collections.sort(articles, Issue.mediaDateOrder);

			if (articles.size() > 0) {
				state.setItem(articles.get(0));
			} else {
				// Groups can exist yet all be empty, in which case the current item is cleared to
				// null.
				state.setItem((Issue) null);
			}

			state.setArchives(articles);

		} else {
			state.setArchives(new Vector<Issue>());
		}

		// Runs on every call, including the path with no groups.
		PageStore.getInstance().scan();

		return state;
	}

	@Override
	protected final AppConfig createConfig() {

		// Settings must be loaded before any TestSettings.values field below is read.
		TestSettings.load();

		Object sessionHolder = AppConfig.sessionHolder;

		String schemeId = TestSettings.values.schemeId;
		String serviceUrl = TestSettings.values.serviceUrl;

		String contentUrl = TestSettings.values.contentUrl;
		String basketUrl = TestSettings.values.basketUrl;

		String applicationKeyId = TestSettings.values.applicationKeyId;
		String udid = TestSettings.values.udid;

		String cachePagehash = TestSettings.values.cachePagehash;
		String stickyId = TestSettings.values.stickyId;

		int initTimeout = TestSettings.values.initTimeout;

		String frontdoorCachePath = TestSettings.values.frontdoorCachePath;

		String frontdoor_timeout = TestSettings.values.frontdoorTimeout;

		String frontdoor_policy = TestSettings.values.frontdoorPolicy;
		String cachePreferenceFile = TestSettings.values.cachePreferenceFile;

		String basketStoreId = TestSettings.values.basketStoreId;
		String basketKey = TestSettings.values.basketKey;

		String wsPathSuffix = TestSettings.values.wsPathSuffix;

		String stickyString = TestSettings.values.stickyString;

		AppConfig config = new AppConfig(schemeId, serviceUrl, contentUrl, basketUrl, applicationKeyId, udid,

		stickyId, initTimeout, frontdoorCachePath, frontdoor_timeout, frontdoor_policy, cachePreferenceFile,

		stickyString, null);

		// The override base URL, udid suffix and sticky flag are set after construction rather
		// than passed to the constructor.
		config.setOverrideBaseUrl(TestSettings.values.overrideBaseUrl);
		config.udidSuffix = TestSettings.values.udidSuffix;
		config.stickyFlag = TestSettings.values.stickyFlag;

		// These are static fields on AppConfig, so they apply to the whole process, not just to
		// the returned config.
		AppConfig.dataLoaded = true;
		AppConfig.paymentEnabled = false;
		AppConfig.logEnabled = false;
		AppConfig.purchasesRestored = false;
		AppConfig.updateRequired = true;

		AppConfig.cacheVersion = 10;

		File cacheRoot = this.getExternalFilesDir(null);
		// Media archives live in a .zips folder under the app's external files directory.
		MediaStore.init(new File(cacheRoot, ".zips"));

		PageStore.init(this.getApplicationContext());

		// Registers PdfReaderActivity as the reader plus the index, article-view and HTML5
		// activities.
		PdfReaderConfigBuilder builder = new PdfReaderConfigBuilder(this, PdfReaderActivity.class);
		builder.setIndexActivity(PdfIndexActivity.class);
		builder.setArticleViewActivity(PdfArticleViewActivity.class);
		builder.setHtml5Activity(PdfHTML5Activity.class);
		builder.build();

		return config;
	}

	@Override
	public final String getResourceString(int stringId) {

		// Returns the gestureString setting for every stringId.
		return TestSettings.values.gestureString;
	}

	@Override
	public final void onRefreshed(boolean dataRefreshed) {

		// Progress is hidden on every refresh; only status 3 is moved to 1 and followed by
		// handleInitResult.
		this.getActivity().hideProgress();

		if (this.getState().getStatus() == 3) {
			this.getState().setStatus(1);
			this.handleInitResult();

		}
	}

	@Override
	public final synchronized boolean applyState(List<BookInfo> completed_intents, InitResult init_result, ItemCache item_cache, SubscriptionCache subs_cache, boolean new_issues, boolean pending_downloads) {

		// The superclass result is computed first and returned unchanged on both paths below.
		boolean superResult = super.applyState(completed_intents, init_result, item_cache, subs_cache, new_issues, pending_downloads);

		// Starts a download of the latest document of the first group with a matching product
		if (completed_intents.isEmpty()) {
			for (ProductGroup pg : this.getState().getPdfPlaces().getGroups()) {

				if (pg.getLatestDocument() != null) {

					for (Product product : pg.getProducts()) {
						if (product.getType() == PeriodType.SINGLE && pg.getProperties().getAutoDownloadCount() > 0) {
							DataLoadTask task = new DataLoadTask(pg, null, new PdfDownloadCallback(this, pg));
							task.execute(new String[] { product.getProductId() });
							// The listener is added on this early return too, as on the
							// fall-through path below.
							item_cache.addListener(this);
							return superResult;
						}
					}

				}

			}
		}

		item_cache.addListener(this);
		return superResult;
	}

	@Override
	public final synchronized void onSetResourceId(String resourceId) {

		// Each call starts a new ActivateTask on the current state.
		new ActivateTask(this.getState()).execute((Void) null);
	}

	@Override
	public final ProductDetails createLabels() {

		return new ProductDetails(this.getText(R.string.product_title), this.getText(R.string.product_description), this.getText(R.string.product_price), this.getText(R.string.product_period), this.getText(R.string.product_buy), this.getText(R.string.product_restore), this.getText(R.string.product_cancel));
	}

	@Override
	public final boolean accepts(Issue item) {

		return true;
	}

	@Override
	public final String[] getIds(Issue item) {

		return licenseIds;
	}

}
