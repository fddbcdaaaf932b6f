/*
 * Starts the main screen so the app is set up, then builds the info activity and checks that its
 * WebView got content containing Impressum.
 */
package com.obnomex.cobi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The info page shows the publisher's imprint. */
@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

	@Test
	public void infoPageShowsTheImprint() throws Exception {
		CobiScreens.startMain();
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
		// Inline data is checked when there is some; otherwise the last loaded URL is checked, so
		// both ways of loading the page pass.
		String shown = shadowOf(info.webView).getLastLoadDataWithBaseURL() != null
				? shadowOf(info.webView).getLastLoadDataWithBaseURL().data : shadowOf(info.webView).getLastLoadedUrl();
		assertTrue(shown, shown.contains("Impressum"));
	}
}
