package com.obnomex.uilib;

/**
 * Layout modes of the cover flow. The flow picks PORTRAIT or LANDSCAPE from its measured size and
 * hands the mode to its adapter's getView.
 */
public final class FlowOrientation {

	public static final int PORTRAIT = 1;
	public static final int LANDSCAPE = 2;
	/**
	 * Values start at 1, so 0 matches no mode.
	 */
	public static final int CENTERED = 3;

	private FlowOrientation() {
	}
}
