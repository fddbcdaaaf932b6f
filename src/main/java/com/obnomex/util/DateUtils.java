package com.obnomex.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Date arithmetic shared by the purchase code.
 */
public final class DateUtils
{
	/**
	 * Returns date moved by the given number of days (negative moves back).
	 */
	public static Date shift(Date date, int days)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Adding days crosses month and year ends; the time of day stays, in the default time
		// zone.
		cal.add(Calendar.DAY_OF_YEAR, days);
		return cal.getTime();
	}
}
