package com.obnomex.cobi;

import com.obnomex.p4p.AppState;

// maps each app state to its case number in switch statements
final class AppStateOrdinals {
	/**
	 * Indexed by the app state value minus one; missing fields keep entry 0.
	 */
	static final int[] map = new int[AppState.values().length];

	static {
		try {
			map[AppState.INITIAL - 1] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			map[AppState.ACTIVE - 1] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			map[AppState.FINISHED - 1] = 3;
		} catch (NoSuchFieldError e) {
		}
	}
}
