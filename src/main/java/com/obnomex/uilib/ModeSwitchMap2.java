/*
 * Builds a table sized to FlowMode's values that maps slot FIRST - 1 to 1 and slot SECOND - 1 to
 * 2. A NoSuchFieldError is swallowed, so class loading continues.
 */
package com.obnomex.uilib;

final class ModeSwitchMap2 {

	static final int[] ordinalMap;

	static {
		ordinalMap = new int[FlowMode.values().length];
		try {
			ModeSwitchMap2.ordinalMap[FlowMode.FIRST - 1] = 1;
		} catch (NoSuchFieldError localNoSuchFieldError) {
		}
		try {
			ModeSwitchMap2.ordinalMap[FlowMode.SECOND - 1] = 2;
		} catch (NoSuchFieldError localNoSuchFieldError1) {
		}
	}
}
