/*
 * Web view client for the in-app browser. It shows the progress bar while a page loads and copies
 * the page title into the title view when the activity has no fixed title. It records each newly
 * requested URL on a stack, which hasHistory reports on, and shows a non-cancelable error dialog
 * when a load fails. Each recorded navigation also posts a BrowserNavigationTask to the UI thread.
 */
package com.obnomex.p4p;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;

import com.obnomex.R;

import java.util.HashMap;
import java.util.Stack;

final class BrowserWebViewClient extends P4PWebViewClient implements UrlInterceptor {
    final InappBrowserActivity activity;
    private Stack<String> urlHistory= new Stack<String>();
    private HashMap<String,String> pageTitles=new HashMap<String, String>();
    public final synchronized boolean hasHistory(){
        return !urlHistory.isEmpty();
    }

    @Override
    public final void onPageFinished(final WebView p_view, String p_Url) {
        this.activity.progressBar.setVisibility(View.INVISIBLE);

        // A title given to the activity wins, so the page's own title is only shown and remembered
        // when none was set.
        if(this.activity.title==null) {
            this.activity.titleView.setText(p_view.getTitle());
            pageTitles.put(p_Url,p_view.getTitle());
        }
    }

    @Override
    public final void onPageStarted(final WebView p_view, final String p_url, final Bitmap p_favicon) {
        this.activity.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onReceivedError(final WebView p_view, final int p_errorCode, String p_description, final String p_failingUrl) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);

        // Some failures come without a description, so the generic unknown-error text fills the
        // message instead.
        if (p_description == null) {
            p_description = this.activity.getString(R.string.browser_error_unknown);
        }

        // The dialog can't be dismissed with back; its only button closes it and the browser stays
        // open.
        builder.setMessage(this.activity.getString(R.string.browser_error_message, p_description)).setCancelable(false).setNeutralButton(this.activity.getString(R.string.browser_error_button), new NoOpDialogClickListener(this));
        builder.create().show();
    }

    @Override
    public final boolean shouldOverrideUrlLoading(final WebView p_view, final String p_url) {
        synchronized (urlHistory) {
            // A request for the URL already on top, such as a reload, is neither pushed again nor
            // followed by a navigation task; loading A then A leaves the stack as [A].
            if(!urlHistory.empty() && urlHistory.peek().equals(p_url)){
                return super.shouldOverrideUrlLoading(p_view, p_url);
            }
            urlHistory.push(p_url);
        }
        // Runs after the URL is recorded and outside the stack lock.
        this.activity.runOnUiThread(new BrowserNavigationTask(this.activity));
        return super.shouldOverrideUrlLoading(p_view, p_url);

    }

    /**
     * The in-app browser loads every page itself (shouldOverrideUrlLoading leaves loading to the
     * web view), so no request is intercepted.
     */
    @Override
    public final boolean shouldIntercept() {
        return false;
    }

    BrowserWebViewClient(final InappBrowserActivity p_activity) {
        super();
        this.activity = p_activity;
    }
}
