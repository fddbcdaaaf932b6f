package com.obnomex.p4p.appconfig;

/**
 * What CachedItem.getAction asks the purchase store to do with an item.
 */
public final class FilterAction {

	public static final int ADD = 1;
	public static final int ALLOW = 2;
	public static final int REJECT = 3;

	/**
	 * No instances; only the constants are used.
	 */
	private FilterAction() {
	}
}
