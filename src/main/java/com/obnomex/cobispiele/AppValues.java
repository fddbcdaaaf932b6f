/*
 * Loads the bundled app_values.properties resource into a new instance and publishes it through
 * the static current field. The field stays null until load is called, so load must run before
 * anything reads current. If the resource is missing or unreadable, load throws
 * IllegalStateException.
 */
package com.obnomex.cobispiele;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's settings, read from app_values.properties, which ships with the app beside this class.
 * The fields feed the AppConfig constructor and the price and payment setup in CBApplication.
 */
public final class AppValues {

	/**
	 * Null until load finishes. Each later call replaces it with a new instance.
	 */
	public static AppValues current;

	public String appId, appSecret, serverUrl, dataUrl, shopUrl, contentUrl, publicationId;

	public int appVersion;

	public String pushSenderId, trackingId, licenseKey, storeUrl, helpUrl;

	public boolean debugEnabled, stickyFlag;

	public String udidSuffix, pendingProductId, paylibKey, gcmSenderId;

	public String appNameResource, securityTokenResource, apiBaseUrlResource;

	public static void load() {
		final Properties p = new Properties();
		// getResourceAsStream returns null for a missing resource, and p.load(null) then throws
		// NullPointerException. That is why the catch also takes that exception.
		try (InputStream in = AppValues.class.getResourceAsStream("app_values.properties")) {
			p.load(in);
		} catch (IOException | NullPointerException e) {
			throw new IllegalStateException("app_values.properties missing", e);
		}
		final AppValues v = new AppValues();
		// getProperty returns null for an absent key, so any String field without a default can be
		// null.
		v.appId = p.getProperty("appId");
		v.appSecret = p.getProperty("appSecret");
		v.serverUrl = p.getProperty("serverUrl");
		v.dataUrl = p.getProperty("dataUrl");
		v.shopUrl = p.getProperty("shopUrl");
		v.contentUrl = p.getProperty("contentUrl");
		v.publicationId = p.getProperty("publicationId");
		// An absent key gives 0. The value is trimmed first, so " 42 " gives 42. A non-numeric
		// value throws NumberFormatException, which is not caught here.
		v.appVersion = Integer.parseInt(p.getProperty("appVersion", "0").trim());
		v.pushSenderId = p.getProperty("pushSenderId");
		v.trackingId = p.getProperty("trackingId");
		v.licenseKey = p.getProperty("licenseKey");
		v.storeUrl = p.getProperty("storeUrl");
		v.helpUrl = p.getProperty("helpUrl");
		// parseBoolean gives true only for "true" in any case. An absent key or any other text
		// gives false.
		v.debugEnabled = Boolean.parseBoolean(p.getProperty("debugEnabled"));
		v.udidSuffix = p.getProperty("udidSuffix", "");
		v.stickyFlag = Boolean.parseBoolean(p.getProperty("stickyFlag"));
		v.pendingProductId = p.getProperty("pendingProductId");
		v.paylibKey = p.getProperty("paylibKey");
		v.gcmSenderId = p.getProperty("gcmSenderId");
		v.appNameResource = p.getProperty("appNameResource");
		v.securityTokenResource = p.getProperty("securityTokenResource");
		v.apiBaseUrlResource = p.getProperty("apiBaseUrlResource");
		// Assigned last, so a failed parse above leaves the previous instance in place.
		current = v;
	}
}
