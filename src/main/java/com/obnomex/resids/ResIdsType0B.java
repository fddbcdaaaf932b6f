/*
 * Holds one int constant, set once in a static initializer.
 */
package com.obnomex.resids;

public final class ResIdsType0B {

	public static final int resId;

	static {
		
		resId = 2131492866;

	}
	
}
