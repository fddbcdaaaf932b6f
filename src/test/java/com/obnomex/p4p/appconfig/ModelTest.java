/*
 * Checks, under Robolectric with ModelTestApp, three parts of the app's data model built from JSON
 * made in the test: the company list parsed by AppConfig, the group catalog parsed by Catalog, and
 * the ItemCache purchase store. The helpers mainConfig, issue and product build the JSON, and
 * catalog() parses a fresh Catalog on each call. The store test writes a file under the app's
 * files dir and reloads it with the same derived key. It then expects a key derived from another
 * input to fail to load that file.
 */
package com.obnomex.p4p.appconfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The server's main config and catalog as the app parses them, and the purchase store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ModelTestApp.class)
public class ModelTest {

	/**
	 * Stub server base address from ModelTestApp; every URL the test builds or expects starts with
	 * it.
	 */
	private static final String S = ModelTestApp.SERVER;

	/**
	 * Builds one company entry for appId: fixed company fields, one URL per endpoint key as
	 * S/<appId>/<key>, one timestamp per update key, and countryPdfPlaceJSON mapping a country
	 * code to a one-element array.
	 */
	private static JSONObject mainConfig(String appId) throws JSONException {
		JSONObject c = new JSONObject().put("appId", appId).put("companyId", 7).put("companyName", "Verlag")
				.put("minVersion", "1.0").put("renderTimeout", 30).put("topTitleLimit", 5).put("updateText", "update")
				.put("downloadsReportUrl", S + "/report").put("minAndroidAppVersion", "2.0");
		for (String k : new String[] {"advertisementsJSON", "categoriesJSON", "pdfCategoriesJSON", "couponCheck", "crashreportURL",
				"getAppIdUrl", "paymentsBuyV2", "paymentsList", "paymentsProbeAbo", "productsJSON", "pubPdfPlacesJSON",
				"pubPdfPlacesJSONZIP", "pushServerUrl", "registerDeviceUrl", "unregisterDeviceUrl", "setResetFlagUrl", "resetAppIdUrl"}) {
			// For appId pdftest the key pushServerUrl becomes S + "/pdftest/pushServerUrl", which
			// is the value the first test expects.
			c.put(k, S + "/" + appId + "/" + k);
		}
		for (String k : new String[] {"advertisementsJSONUpdate", "categoriesJSONUpdate", "pdfCategoriesJSONUpdate",
				"pdfPlacesJSONUpdate", "productsJSONUpdate"}) {
			c.put(k, "2026-12-01 10:00:00");
		}
		// Each country URL gets a distinct file name, so the test can tell which getter reads
		// which key: pubPdfPlacesJSONZIP for getPdfPlacesUrl, advertisementsJSON for
		// getPositionsUrl and categoriesJSON for getPurchasesUrl.
		JSONObject de = new JSONObject().put("pubPdfPlacesJSONZIP", S + "/de.zip").put("advertisementsJSON", S + "/de-ads.json")
				.put("pubPdfPlacesJSON", S + "/de.json").put("categoriesJSON", S + "/de-cat.json").put("pdfCategoriesJSON", "x");
		return c.put("countryPdfPlaceJSON", new JSONObject().put("de", new JSONArray().put(de)));
	}

	/**
	 * One PDF issue of group 10. The date is written dd/MM/yy (01/11/26 is 1 Nov 2026), and
	 * issue_zip i<id>.zip is the last part of the expected zip path.
	 */
	private static JSONObject issue(int id, String date) throws JSONException {
		return new JSONObject().put("id", id).put("groupId", 10).put("filetype", "pdf").put("media_size", 0)
				.put("release_date_full", date).put("compression", "zip").put("hasMedia", false).put("pdf_size", 1000)
				.put("issue_zip", "i" + id + ".zip");
	}

	/**
	 * A product marked available; its period in days, together with its id, decides the PeriodType
	 * the catalog test expects.
	 */
	private static JSONObject product(String id, int period) throws JSONException {
		return new JSONObject().put("productId", id).put("available", 1).put("subscriptionPeriod", period);
	}

	/** Group 10 with issues of 1 Nov, 15 Nov and 1 Dec 2026. */
	static Catalog catalog() throws JSONException {
		// The group properties give a trial length of 14 days and the print subscription ids as
		// one semicolon-separated string, which splits to {p1, p2}. The six products cover each
		// period type once.
		JSONObject group = new JSONObject().put("groupName", "Spielezeit").put("groupId", 10)
				.put("groupProperties", new JSONObject().put("probeaboDays", 14).put("printAboMultipleId", "p1;p2"))
				.put("products", new JSONArray().put(product("sz.monat", 30)).put(product("sz.zwei", 60)).put(product("sz.jahr", 365))
						.put(product("probeAbo.sz", 0)).put(product("sz.custom", 45)).put(product("sz.2026_12_01", 1)))
				.put("documents", new JSONArray().put(issue(1001, "01/11/26")).put(issue(1002, "15/11/26")).put(issue(1003, "01/12/26")));
		// Parsed as a one-group array with country code de.
		return Catalog.parse(new JSONArray().put(group).toString(), "de");
	}

	/**
	 * Two companies share one array. findByAppId must return the values of the matching entry and
	 * null for an unknown id, and getCountryPdfPlace must return null for a country with no entry.
	 */
	@Test
	public void mainConfigPicksTheAppsEntryWithItsCountryUrlsAndUpdateRule() throws Exception {
		String companies = new JSONArray().put(mainConfig("cobispiele")).put(mainConfig("pdftest")).toString();
		AppConfig config = AppConfig.findByAppId(companies, "pdftest");
		assertEquals(S + "/pdftest/pushServerUrl", config.getPushServerUrl());
		assertEquals(7, config.getCompanyId());
		CountryPdfPlace de = config.getCountryPdfPlace("de");
		assertEquals(S + "/de.zip", de.getPdfPlacesUrl());
		assertEquals(S + "/de-ads.json", de.getPositionsUrl());
		assertEquals(S + "/de-cat.json", de.getPurchasesUrl());
		assertNull(config.getCountryPdfPlace("fr"));
		assertNull(AppConfig.findByAppId(companies, "other"));
		// the company's file URLs and the download reports follow the parsed config
		assertEquals(S + "/pdf/published/company/7/pdfplace/10/files/1001/i1001.zip",
				catalog().getDocumentById(1001).getZipPath());
		assertTrue(com.obnomex.p4p.AppConfig.instance.isSessionActive());

		// minAndroidAppVersion 2.0 is the bar here: 1.9 is below it and needs an update, while 2.0
		// equals it and does not.
		ForceUpdateCheck check = new ForceUpdateCheck(config);
		assertTrue(check.needsUpdate("1.9"));
		assertFalse(check.needsUpdate("2.0"));
		// settings is put in as a JSON string, not as an object. Its Android default minVersion of
		// 3.0 takes over from minAndroidAppVersion, so 2.5 now needs an update and 3.0.1 does not.
		JSONObject withOs = mainConfig("pdftest").put("settings",
				new JSONObject().put("Android", new JSONObject().put("minVersion", new JSONObject().put("default", "3.0"))).toString());
		ForceUpdateCheck perOs = new ForceUpdateCheck(AppConfig.fromJson(withOs.toString()));
		assertTrue(perOs.needsUpdate("2.5"));
		assertFalse(perOs.needsUpdate("3.0.1"));
	}

	@Test
	public void catalogGivesGroupsIssuesAndProductsWithPeriodsAndLabels() throws Exception {
		Catalog catalog = catalog();
		ProductGroup group = catalog.getGroupById(10);
		assertEquals(3, group.getDocuments().size());
		Issue dec = catalog.getDocumentById(1003);
		// The latest document is the issue with the newest release date, 1 Dec, and that issue
		// links back to its group.
		assertSame(dec, group.getLatestDocument());
		assertSame(group, dec.getPublication());
		assertArrayEquals(new String[] {"p1", "p2"}, group.getProperties().getPrintAboIds());

		// Worked periods: 30 days gives 1 month, 60 gives 2 months and 365 gives 1 year. 45
		// matches none of these and falls to CUSTOM with "%d days". The probeAbo product takes its
		// 14 days from probeaboDays, not from its period of 0. The labels use the formats from
		// ModelTestApp.createLabels.
		String[][] expected = {{"sz.monat", "1 month"}, {"sz.zwei", "2 months"}, {"sz.jahr", "1 year"},
				{"probeAbo.sz", "14 days trial"}, {"sz.custom", "45 days"}, {"sz.2026_12_01", "single"}};
		int[] types = {PeriodType.MONTH, PeriodType.TWO_MONTHS, PeriodType.YEAR, PeriodType.TRIAL, PeriodType.CUSTOM, PeriodType.SINGLE};
		for (int i = 0; i < types.length; i++) {
			Product p = catalog.findProduct(expected[i][0]);
			// The product id is the assertion message, so a failure names the product.
			assertEquals(expected[i][0], types[i], p.getType());
			assertEquals(expected[i][1], p.getDescription());
		}
		// a single product named after a release date is the one sold for that issue only
		assertFalse(catalog.findProduct("sz.2026_12_01").isEnabled());
		assertEquals("sz.2026_12_01", dec.getProductForDate().getProductId());
		assertEquals("sz.2026_12_01", group.findProductMatching(".*2026_12_01").getProductId());
	}

	@Test
	public void purchaseStoreOpensIssuesInsideItsRangesAndKeepsThemAcrossLoads() throws Exception {
		// Walks a one-month purchase through rangeFor, addEntry, save and load. It then adds a
		// single issue twice, and finally checks an ItemFilter listener on a second, empty store.
		Catalog catalog = catalog();
		ProductGroup group = catalog.getGroupById(10);
		Issue nov1 = catalog.getDocumentById(1001), nov15 = catalog.getDocumentById(1002), dec1 = catalog.getDocumentById(1003);
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "store.am");
		// The store key is derived from an input string; the last assertion derives a key from a
		// different input and expects load to fail.
		byte[] key = com.obnomex.p4p.AppConfig.instance.deriveKey2("device");

		// A new store that has loaded nothing accepts no issue.
		ItemCache store = new ItemCache(file.getPath(), key);
		assertFalse(store.accepts(nov15));
		// a month bought on 5 Nov runs from the issue of 1 Nov to 1 Dec (exclusive)
		DateRange month = ItemCache.rangeFor(catalog.findProduct("sz.monat"), day.parse("2026-11-05"), nov1);
		// The range starts at the release date of the issue passed in, 1 Nov, not on the purchase
		// day of 5 Nov. With 30 days the range ends on 1 Dec, so dec1 stays closed.
		assertEquals(day.parse("2026-11-01"), month.start);
		assertEquals(30, month.days);
		// Only start, end and transaction id are given; the four trailing arguments are null.
		store.addEntry(group, catalog.findProduct("sz.monat"), month.start, month.end, "tx1", null, null, null, null);
		// With no issue passed in, the trial still takes its 14 days from the group's
		// probeaboDays.
		assertEquals(14, ItemCache.rangeFor(catalog.findProduct("probeAbo.sz"), new Date(), null).days);
		assertTrue(store.save());

		// A second instance on the same file and key must restore the entry: nov1 and nov15 fall
		// inside 1 Nov to 1 Dec, and dec1 is the exclusive end.
		ItemCache loaded = new ItemCache(file.getPath(), key);
		assertTrue(loaded.load());
		assertTrue(loaded.accepts(nov1));
		assertTrue(loaded.accepts(nov15));
		assertFalse(loaded.accepts(dec1));
		assertArrayEquals(new String[] {"sz.monat"}, loaded.getIds(nov15));
		assertEquals(1, loaded.getUnfinished().size());

		// the single issue bought, and an app filter marking an issue free, open it too
		loaded.addPage(dec1, catalog.findProduct("sz.2026_12_01"), "tx2", null, null, null, null);
		loaded.addPage(dec1, catalog.findProduct("sz.2026_12_01"), "tx2", null, null, null, null);
		assertTrue(loaded.accepts(dec1));
		assertTrue(loaded.save());
		// Loading a third time shows that both the single issue and the earlier month survived the
		// second save.
		ItemCache again = new ItemCache(file.getPath(), key);
		again.load();
		assertEquals(1, again.getIssues().size());
		assertTrue(again.accepts(dec1));
		assertTrue(again.containsPurchase("sz.monat"));

		// A store on another file with no purchases: only the FreeIssues listener opens dec1, and
		// nov1 stays closed because the filter matches id 1003 only.
		ItemCache other = new ItemCache(new File(file.getParent(), "free.am").getPath(), key);
		assertFalse(other.accepts(dec1));
		other.addListener(new FreeIssues(1003));
		assertTrue(other.accepts(dec1));
		assertFalse(other.accepts(nov1));

		// another device's key reads nothing
		assertFalse(new ItemCache(file.getPath(), com.obnomex.p4p.AppConfig.instance.deriveKey2("other")).load());
	}

	/**
	 * Filter matching exactly one issue id; getIds reports the id "free" for that issue and an
	 * empty array for any other.
	 */
	private static final class FreeIssues implements ItemFilter {
		private final int id;

		FreeIssues(int id) {
			this.id = id;
		}

		@Override
		public boolean accepts(Issue item) {
			return item.getIssueId() == id;
		}

		@Override
		public String[] getIds(Issue item) {
			return accepts(item) ? new String[] {"free"} : new String[0];
		}
	}
}
