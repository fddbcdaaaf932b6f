/*
 * Reads the test app's settings from a properties resource beside this class into a new instance
 * and publishes it through the static values field. load() must run before anything reads values.
 * Each call builds a fresh object and replaces the old one only after every key has been read and
 * parsed, so a load that throws leaves the earlier settings in place.
 */
package com.obnomex.pdftest;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of the reader test app, read by load() from the settings file that ships with the app
 * (pdftest_settings.properties beside this class). A key left out of the file reads as null.
 */
public final class TestSettings {

	private static final String FILE = "pdftest_settings.properties";

	/** The settings loaded last; null before load(). */
	public static TestSettings values;

	// AppConfig constructor arguments 1-13, in order
	public String schemeId, serviceUrl, contentUrl, basketUrl, applicationKeyId, udid, stickyId;
	public int initTimeout;
	public String frontdoorCachePath, frontdoorTimeout, frontdoorPolicy, cachePreferenceFile, stickyString;

	public String cachePagehash, basketStoreId, basketKey, wsPathSuffix;

	public String overrideBaseUrl, udidSuffix, gestureString;
	public boolean stickyFlag;

	public static void load() {

		Properties p = new Properties();
		// Try-with-resources closes the stream and skips a null one. The resource lookup returns
		// null for a missing file, which is why the explicit check below is needed.
		try (InputStream in = TestSettings.class.getResourceAsStream(FILE)) {
			if (in == null) {
				// An IllegalStateException is not an IOException, so this escapes the catch below
				// unchanged.
				throw new IllegalStateException("settings file missing: " + FILE);
			}
			p.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("settings file unreadable: " + FILE, e);
		}

		TestSettings s = new TestSettings();
		s.schemeId = p.getProperty("schemeId");
		s.serviceUrl = p.getProperty("serviceUrl");
		s.contentUrl = p.getProperty("contentUrl");
		s.basketUrl = p.getProperty("basketUrl");
		s.applicationKeyId = p.getProperty("applicationKeyId");
		s.udid = p.getProperty("udid");
		s.stickyId = p.getProperty("stickyId");
		// A missing key reads as 0, but a value that is not a whole number makes parseInt throw
		// NumberFormatException out of load().
		s.initTimeout = Integer.parseInt(p.getProperty("initTimeout", "0").trim());
		s.frontdoorCachePath = p.getProperty("frontdoorCachePath");
		s.frontdoorTimeout = p.getProperty("frontdoorTimeout");
		s.frontdoorPolicy = p.getProperty("frontdoorPolicy");
		s.cachePreferenceFile = p.getProperty("cachePreferenceFile");
		s.stickyString = p.getProperty("stickyString");
		s.cachePagehash = p.getProperty("cachePagehash");
		s.basketStoreId = p.getProperty("basketStoreId");
		s.basketKey = p.getProperty("basketKey");
		s.wsPathSuffix = p.getProperty("wsPathSuffix");
		s.overrideBaseUrl = p.getProperty("overrideBaseUrl");
		s.udidSuffix = p.getProperty("udidSuffix");
		// Only "true", in any letter case, gives true; a missing or any other value gives false.
		s.stickyFlag = Boolean.parseBoolean(p.getProperty("stickyFlag", "false").trim());
		s.gestureString = p.getProperty("gestureString");
		values = s;
	}
}
