/*
 * Receives true from FlagCheckTask only when the license check passed.
 */
package com.obnomex.p4p;

public interface FlagCallback
{
	public void onFlagChecked(boolean flag);
}
