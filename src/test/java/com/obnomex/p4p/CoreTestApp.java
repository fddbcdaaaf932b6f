package com.obnomex.p4p;

import com.obnomex.p4p.c.MediaStore;

import java.io.File;

/** The framework's App as a plain application of the server's "pdftest" entry (App is abstract). */
public class CoreTestApp extends App {
	/**
	 * This must match the port that CoreJobsTest starts the stub server on.
	 */
	static final String SERVER = "http://127.0.0.1:18089";

	@Override
	protected AppConfig createConfig() {
		AppConfig config = new AppConfig("pdftest", "1.0", "CoreTest", "core-key-one", "api", "secret", SERVER, 3600,
				null, null, "core-key-two", "core-key-three", null, null);
		// This is set on the config before it is returned.
		config.udidSuffix = "pdftest-pitc";
		// process-wide flags, set on every config as the apps do
		AppConfig.dataLoaded = true;
		AppConfig.paymentEnabled = false;
		AppConfig.logEnabled = false;
		AppConfig.analyticsEnabled = false;
		AppConfig.cacheVersion = 10;
		// The media store is rooted under the app's external files dir.
		MediaStore.init(new File(getExternalFilesDir(null), ".zips"));
		return config;
	}

	@Override
	public String getResourceString(int key) {
		return null;
	}

	@Override
	public void onSetResourceId(String id) {
	}
}
