package com.obnomex.p4p;

import com.obnomex.p4p.appconfig.PeriodType;

// maps each period type to its case number in App's switch statements
final class PeriodSwitchMap {
	/**
	 * Indexed by the period type value minus one: 1 to 3 are types without a purchase period (none,
	 * trial, week), 4 is the single issue and 5 to 10 are the dated periods.
	 */
	static final int[] cases = new int[PeriodType.values().length];

	static {
		cases[PeriodType.NONE - 1] = 1;
		cases[PeriodType.TRIAL - 1] = 2;
		cases[PeriodType.WEEK - 1] = 3;
		cases[PeriodType.SINGLE - 1] = 4;
		cases[PeriodType.MONTH - 1] = 5;
		cases[PeriodType.TWO_MONTHS - 1] = 6;
		cases[PeriodType.THREE_MONTHS - 1] = 7;
		cases[PeriodType.SIX_MONTHS - 1] = 8;
		cases[PeriodType.YEAR - 1] = 9;
		cases[PeriodType.CUSTOM - 1] = 10;
	}
}
