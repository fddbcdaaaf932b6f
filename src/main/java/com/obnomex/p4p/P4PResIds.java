package com.obnomex.p4p;

import com.obnomex.R;

/**
 * Resource ids of the framework that the apps' id holders (resids.AppResIds) take over.
 */
public final class P4PResIds
{
	/**
	 * The framework's main activity layout, from com.obnomex.R.
	 */
	public static final int mainLayoutId = R.layout.main_activity;
}
