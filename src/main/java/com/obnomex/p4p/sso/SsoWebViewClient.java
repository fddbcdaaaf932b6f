package com.obnomex.p4p.sso;

import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnomex.p4p.App;
import com.obnomex.p4p.DeviceInfo;
import com.obnomex.p4p.PrintAboApi;
import com.obnomex.p4p.Session;

final class SsoWebViewClient extends WebViewClient {
    final SSOWebViewActivity activity;

    SsoWebViewClient(SSOWebViewActivity activity) {
        super();
        this.activity = activity;
    }

    /**
     * Each finished page on the sign-in host gets device and app details through the page's
     * setParams function; pages of other hosts get nothing. The values are inserted inside single
     * quotes, so they must contain no quote.
     */
    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (!App.getInstance().getSsoSession().isSsoHost(url))
            return;
        DeviceInfo deviceInfo = PrintAboApi.createDeviceInfo();
        view.loadUrl("javascript:setParams('" + Session.getInstance().getDeviceId() + "','" + deviceInfo.encodedAppName() + "','" + deviceInfo.encodedClientKey() + "','" + deviceInfo.encodedOsVersion() + "','" + deviceInfo.encodedDeviceModel() + "','" + deviceInfo.encodedLocale() + "','" + deviceInfo.encodedCountryCode() + "')");
    }

    /**
     * A recognised login-success URL closes the activity and returns true, stopping the load. Any
     * other URL falls back to default handling.
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.e("SSO", "shouldOverrideUrlLoading: " + url);
        boolean ok = App.getInstance().getSsoSession().processLoginSuccessUrl(url);
        if (ok) {
            activity.closeActivity(view);
        } else {
            ok = super.shouldOverrideUrlLoading(view, url);
        }
        return ok;
    }
}
