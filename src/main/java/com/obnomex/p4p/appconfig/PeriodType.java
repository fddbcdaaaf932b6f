package com.obnomex.p4p.appconfig;

/**
 * Period of a catalog product, as 1-based int constants (callers index tables with type - 1). The
 * second names are synonyms of the first: a single purchase is bought per issue (SINGLE_ISSUE,
 * SUBSCRIPTION), and the fixed periods have weekly/monthly/yearly and quarter/half-year names.
 */
public final class PeriodType {

	/**
	 * Starting at 1 lets type - 1 index a table from 0. Renumbering shifts every such table.
	 */
	public static final int NONE = 1;
	public static final int TRIAL = 2;
	public static final int WEEK = 3;
	public static final int SINGLE = 4;
	public static final int MONTH = 5;
	public static final int TWO_MONTHS = 6;
	public static final int THREE_MONTHS = 7;
	public static final int SIX_MONTHS = 8;
	public static final int YEAR = 9;
	public static final int CUSTOM = 10;

	public static final int SINGLE_ISSUE = SINGLE;
	/**
	 * Equal to SINGLE (4), so ItemCache.rangeFor gives it a range of getSubscriptionPeriod days.
	 */
	public static final int SUBSCRIPTION = SINGLE;
	public static final int WEEKLY = WEEK;
	public static final int MONTHLY = MONTH;
	public static final int QUARTER = THREE_MONTHS;
	public static final int HALF_YEAR = SIX_MONTHS;
	public static final int YEARLY = YEAR;

	private static final int[] VALUES = new int[] { NONE, TRIAL, WEEK, SINGLE, MONTH, TWO_MONTHS, THREE_MONTHS, SIX_MONTHS, YEAR, CUSTOM };

	private PeriodType() {
	}

	public static int[] values() {
		// A copy, so the shared array cannot be changed through it.
		return VALUES.clone();
	}
}
