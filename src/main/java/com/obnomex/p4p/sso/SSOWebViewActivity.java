/*
 * Web view screen that hosts the SSO sign-in page. onCreate clears cache, form data and history,
 * enables JavaScript and wide-viewport zoom, shows an optional title, and loads the login URL for
 * the "login" entry point. SsoWebViewClient watches navigation and calls closeActivity on a
 * success URL; the back key ends in the same method.
 */
package com.obnomex.p4p.sso;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obnomex.res.LayoutIds;
import com.obnomex.res.TransitionIds;
import com.obnomex.res.ViewIds;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PActivity;

public class SSOWebViewActivity extends P4PActivity {
    /**
     * Shared by all instances. Once set true, the next closeActivity disposes SSO and resets the
     * flag, so the disposal happens only once.
     */
    private static boolean logoutOnClose = false;

    private WebView webView;
    private TextView titleView;
    private String entryPoint;

    private String title;

    /**
     * Built together with this activity, so the client can call back into closeActivity.
     */
    WebViewClient webViewClient = new SsoWebViewClient(this);

    /**
     * The view argument is not read, which lets onBackPressed pass null.
     */
    public void closeActivity(View view) {
        if (logoutOnClose) {
            logoutOnClose = false;
            App.getInstance().disposeSso();
        }
        finish();
        // Enter animation 0 means none, so only the exit transition plays.
        overridePendingTransition(0, TransitionIds.activityExit);
    }

    @Override
    public void onBackPressed() {
        closeActivity(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.ssoWebView);
        webView = (WebView) findViewById(ViewIds.ssoWebView);

        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();
        webView.setScrollContainer(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setInitialScale(1);
        // setDisplayZoomControls exists only from API 11, hence the guard; pinch zoom stays while
        // the on-screen buttons are hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.getSettings().setDisplayZoomControls(false);
        }

        titleView = (TextView) findViewById(ViewIds.ssoTitle);
        // Without the title extra, title is null and the title view shows empty text.
        title = getIntent().hasExtra("EXTRA_TITLE") ? getIntent().getStringExtra("EXTRA_TITLE") : null;
        titleView.setText(title);
        webView.setWebViewClient(webViewClient);

        entryPoint = getIntent().getStringExtra("EXTRA_ENTRY_POINT");

        // The entry-point extra is required: without it entryPoint is null and this call throws.
        // Any value other than "login" loads no page.
        if (entryPoint.equals("login")) {
            webView.loadUrl(App.getInstance().getSsoSession().getLoginUrl());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
