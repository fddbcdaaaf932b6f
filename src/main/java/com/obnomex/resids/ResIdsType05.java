/*
 * Holds one int constant, set once in a static initializer.
 */
package com.obnomex.resids;

public final class ResIdsType05 {

	public static final int resId;

	static {
		
		resId = 2131099653;

	}
	
}
