/*
 * Told whether RefreshTask found the refreshed session valid.
 */
package com.obnomex.p4p;

public interface RefreshCallback
{
	public void onRefreshed(boolean refreshed);
}
