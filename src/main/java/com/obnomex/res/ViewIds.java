/*
 * Constants holding view ids from the app's R.id for the web view, progress bar, title and sso
 * screens.
 */
package com.obnomex.res;

import com.obnomex.R;

/**
 * View ids of the framework layouts.
 */
public final class ViewIds
{
	public static final int webView = R.id.webView;
	public static final int progressBar = R.id.progressBar;
	public static final int titleText = R.id.titleText;
	public static final int ssoWebView = R.id.ssoWebView;
	public static final int ssoTitle = R.id.ssoTitle;
}
