package com.obnomex.cobi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the cobi app: the publisher's server from stubs/, then CBApplication and MainActivity from the
 * manifest under Robolectric, and prints what the first screen shows. Runs only when asked:
 * mvn -B test -Dtest=CobiStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class CobiStart {

	@Test
	public void start() throws Exception {
		// Prints instead of asserting: this run is only for looking at the first screen.
		System.out.println(CobiScreens.describe(CobiScreens.startMain()));
	}
}
