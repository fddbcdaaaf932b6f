package com.obnomex.p4p;

/**
 * Keys of the app's resource strings (App.getResourceString), as 1-based int constants (callers
 * index tables with the value minus one).
 */
public final class AppState
{
	public static final int INITIAL = 1;
	public static final int ACTIVE = 2;
	public static final int FINISHED = 3;

	private static final int[] VALUES = new int[] { INITIAL, ACTIVE, FINISHED };

	private AppState()
	{
	}

	public static int[] values()
	{
		// A copy, so callers cannot change the shared array.
		return VALUES.clone();
	}
}
