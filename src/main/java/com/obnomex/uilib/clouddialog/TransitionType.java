package com.obnomex.uilib.clouddialog;

/**
 * Kinds of page transition in NavigationViewContainer.
 */
final class TransitionType {

	/**
	 * NONE is 0, so an int field that was never set reads as no transition.
	 */
	static final int NONE = 0;
	static final int BACK = 1;
	static final int FORWARD = 2;

	private TransitionType() {
	}
}
