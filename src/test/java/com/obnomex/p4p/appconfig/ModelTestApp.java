package com.obnomex.p4p.appconfig;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;

/**
 * A bare App for the model tests: the static config points at the stub server's address and the
 * product labels are plain formats the tests can check.
 */
public class ModelTestApp extends App {

	static final String SERVER = "http://127.0.0.1:18089";

	@Override
	protected AppConfig createConfig() {
		// The version is read from this app.
		return new AppConfig("pdftest", AppConfig.getAppVersion(this), "android", "model-key-1", "user", "secret", SERVER, 3600,
				null, null, "model-key-2", "model-key-3", null, null);
	}

	@Override
	public ProductDetails createLabels() {
		// With the period numbers filled in, the tests expect "14 days trial", "45 days", "1
		// month", "2 months", "1 year" and "single".
		return new ProductDetails("single", "%d day trial", "%d days trial", "%d days", "%d month", "%d months", "%d year");
	}

	@Override
	public String getResourceString(int key) {
		return null;
	}
}
