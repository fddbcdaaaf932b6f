package com.obnomex.pdftest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the pdftest app: the publisher's server from stubs/, then PdfTestApp and PdfTestMainActivity
 * under Robolectric, and prints what the archive shows. Runs only when asked:
 * mvn -B test -Dtest=PdfTestStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PdfTestApp.class)
public class PdfTestStart {

	/**
	 * Prints instead of asserting, so it passes whenever startMain returns without throwing.
	 */
	@Test
	public void start() throws Exception {
		System.out.println(PdfTestScreens.describe(PdfTestScreens.startMain()));
	}
}
