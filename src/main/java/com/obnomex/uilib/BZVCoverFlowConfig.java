package com.obnomex.uilib;

/**
 * Indices of the cover flow's settings, in the order the flow reads them.
 */
final class BZVCoverFlowConfig {

	/**
	 * These are positions in the flow's settings, not the settings themselves; the array read
	 * needs 18 entries, indices 0 to 17.
	 */
	static int leftInset = 0;
	static int topInset = 1;
	static int rightInset = 2;
	static int bottomInset = 3;
	static int altLeft = 4;
	static int altTop = 5;
	static int altRight = 6;
	static int altBottom = 7;
	static int centerScaleX = 8;
	static int centerScaleY = 9;
	static int altScaleX = 10;
	static int altScaleY = 11;
	static int sideScale = 12;
	static int altSideScale = 13;
	static int centerAlpha = 14;
	static int scrollFactor = 15;
	static int visibleCount = 16;
	static int frameDelay = 17;

	private BZVCoverFlowConfig() {
	}
}
