package com.obnomex.res;

import com.obnomex.R;

/**
 * Layout resource ids of the framework screens.
 */
public final class LayoutIds
{
	/**
	 * These point at generated R ids, so renaming a layout file means changing only this line.
	 */
	public static final int inappBrowser = R.layout.inapp_browser;
	public static final int ssoWebView = R.layout.sso_webview;
}
