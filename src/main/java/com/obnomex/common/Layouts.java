package com.obnomex.common;

/**
 * Layout defaults of the reader library.
 */
public final class Layouts {

	/**
	 * The library's own message dialog layout, used until an app sets another (0 would switch the
	 * dialogs off).
	 */
	public static final int defaultLayout = com.obnomex.R.layout.inapp_message_dialog_compact;

	/**
	 * No instances; the class only holds the constant.
	 */
	private Layouts() {
	}
}
