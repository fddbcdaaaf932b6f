/*
 * Republishes P4PResIds.mainLayoutId as a constant of this package.
 */
package com.obnomex.resids;

import com.obnomex.p4p.P4PResIds;

public final class AppResIds {

	public static final int mainLayoutId = P4PResIds.mainLayoutId;

}
