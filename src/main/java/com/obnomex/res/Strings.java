/*
 * Constants holding string resource ids, all from the app's own R.string except the OK label.
 */
package com.obnomex.res;

import com.obnomex.R;

/**
 * String resource ids used by the framework and the reader.
 */
public final class Strings
{
	public static final int appName = R.string.app_name;
	/**
	 * Taken from the platform's resources, so the OK label is the system's own text rather than an
	 * app string.
	 */
	public static final int ok = android.R.string.ok;
	public static final int couponDateFormat = R.string.core_coupon_date_format;
	public static final int couponSubscription = R.string.core_coupon_subscription;
	public static final int couponPdfPlace = R.string.core_coupon_pdf_place;
	public static final int couponSingleIssue = R.string.core_coupon_single_issue;
	public static final int couponSingleIssues = R.string.core_coupon_single_issues;
	public static final int shareSubject = R.string.core_share_subject;
	public static final int shareChooserTitle = R.string.core_share_chooser_title;
	public static final int noShareAppMessage = R.string.core_no_share_app;
}
