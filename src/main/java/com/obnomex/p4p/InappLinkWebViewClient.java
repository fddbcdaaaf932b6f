/*
 * Web view client that opens http and https links in InappBrowserActivity with its stored title
 * and controls setting. An interceptor, when set, can claim a load first; any other scheme is left
 * to the base client.
 */
package com.obnomex.p4p;

import android.content.Context;
import android.webkit.WebView;

public final class InappLinkWebViewClient extends P4PWebViewClient {
    protected UrlInterceptor interceptor;
    protected String title;
    protected boolean showControls;

    @Override
    public final boolean shouldOverrideUrlLoading(final WebView p_view, final String p_url) {

        boolean intercepted = false;
        if(this.interceptor != null) {
            intercepted = this.interceptor.shouldIntercept();
        }

        // Returning true tells the web view not to load the URL itself.
        if (intercepted) {
            return intercepted;
        } else if (p_url.startsWith("http")) {
            // The app's current activity is preferred as the launch context; the view's own
            // context is the fallback when no P4PActivity is registered.
            Context tempContext = App.getInstance().getActivity();
            if(tempContext==null){
                tempContext = p_view.getContext();
            }
            InappBrowserActivity.launch(tempContext, p_url, this.title, this.showControls);
            return true;
        }else {

            return super.shouldOverrideUrlLoading(p_view, p_url);
        }
    }

    public InappLinkWebViewClient(final String p_title, boolean showControls) {
        super();
        this.title = p_title;
        this.showControls = showControls;
    }
}
