package com.obnomex.cobi;

import com.obnomex.p4p.appconfig.PeriodType;

// maps each period type to its case number in switch statements
final class BuyStateOrdinals {
	/**
	 * Indexed by the period type value minus one; a value whose field is missing at runtime keeps
	 * entry 0.
	 */
	static final int[] map = new int[PeriodType.values().length];

	static {
		try {
			map[PeriodType.SINGLE - 1] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			map[PeriodType.WEEKLY - 1] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			map[PeriodType.MONTHLY - 1] = 3;
		} catch (NoSuchFieldError e) {
		}
		try {
			map[PeriodType.YEARLY - 1] = 4;
		} catch (NoSuchFieldError e) {
		}
	}
}
