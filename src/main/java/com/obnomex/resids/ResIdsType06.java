/*
 * Holds two int constants, both set once in a static initializer.
 */
package com.obnomex.resids;

public final class ResIdsType06 {

	public static final int resIdFirst;

	public static final int resIdSecond;

	static {
		
		resIdFirst = 2131165185;
		
		resIdSecond = 2131165186;

	}
	
}
