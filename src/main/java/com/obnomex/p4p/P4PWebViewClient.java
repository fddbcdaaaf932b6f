/*
 * Calls App.onUrlLoading before each URL load the WebView offers, then keeps the default
 * WebViewClient decision.
 */
package com.obnomex.p4p;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class P4PWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String address) {
        App.getInstance();
        App.onUrlLoading();
        return super.shouldOverrideUrlLoading(webView, address);
    }
}
