package com.obnomex.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The version order the forced-update check and the hello messages rest on: -1 when a is newer. */
public class VersionComparatorTest {

	@Test
	public void comparesMajorMinorPatchNumerically() {
		// Missing parts and a non-numeric part such as x count as 0; 1.10 is newer than 1.9.
		assertEquals(-1, VersionComparator.compareVersions("2.1.0", "2.0.9"));
		assertEquals(1, VersionComparator.compareVersions("1.9", "1.10"));
		assertEquals(1, VersionComparator.compareVersions("3.0.1", "3.0.2"));
		assertEquals(0, VersionComparator.compareVersions("3.0", "3.0.0"));
		assertEquals(0, VersionComparator.compareVersions("3.x", "3.0.0"));
	}
}
