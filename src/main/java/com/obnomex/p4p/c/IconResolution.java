/*
 * Integer constants for the two icon resolutions that Icon parses and tests.
 */
package com.obnomex.p4p.c;

public final class IconResolution {
	
	public static final int STANDARD = 1;
	public static final int RETINA = 2;
	
	private static final int[] VALUES = new int[] { STANDARD, RETINA };
	
	protected IconResolution() {
		
	}
}
