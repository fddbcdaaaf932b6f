package com.obnomex.common;

/**
 * Layout defaults of the reader library.
 */
public final class Layouts {

	/**
	 * No message dialog layout until an app sets one (0 switches the dialogs off).
	 */
	public static final int defaultLayout = 0;

	private Layouts() {
	}
}
