/*
 * Holds the SSO endpoint settings from the platform settings and starts sign-in and sign-out work.
 * The constructor fails unless the base URL, login path and logout path are all set, so a built
 * instance always has them. processLoginSuccessUrl parses a redirect reported by the web view and
 * schedules a LoginTask on the App executor. logoutIfLoggedIn schedules a LogoutTask. setSsoId
 * posts evSsoStateChanged only on a switch between signed out and signed in.
 */
package com.obnomex.p4p.sso;

import android.net.Uri;
import android.util.Log;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;
import com.obnomex.p4p.InitResult;
import com.obnomex.p4p.Session;

public final class SsoSession {
    protected final String baseUrl;
    protected final String loginPath;
    protected final String logoutPath;

    protected final String registerPath;
    protected final String lostPasswordPath;

    public SsoSession(InitResult initResult) throws Exception {
        baseUrl = initResult.getMainJson().getPlatformSettings().getSetting("SSO", "baseUrl", null);
        loginPath = initResult.getMainJson().getPlatformSettings().getSetting("SSO", "login", null);
        logoutPath = initResult.getMainJson().getPlatformSettings().getSetting("SSO", "logout", null);

        if (baseUrl == null || loginPath == null || logoutPath == null) {
            throw new Exception("SSO Not enabled");
        }

        // Register and lost-password paths are optional and may stay null.
        registerPath = initResult.getMainJson().getPlatformSettings().getSetting("SSO", "register", null);
        lostPasswordPath = initResult.getMainJson().getPlatformSettings().getSetting("SSO", "lost-password", null);
    }

    public final String getLoginUrl() {
        // Plain concatenation, so the separator between base URL and path must come from one of
        // the two settings.
        return baseUrl + loginPath;
    }

    public final void setSsoId(String ssoId) {
        String previous = Session.getInstance().getString(15, (String) null);
        Session.getInstance().setSsoId(ssoId);
        // Only transitions post the event: null to an id, or an id to null. Replacing one id with
        // another, or storing null twice, posts nothing.
        if (ssoId != null && previous == null) {
            EventBus.post("evSsoStateChanged", this);
        } else if (ssoId == null && previous != null) {
            EventBus.post("evSsoStateChanged", this);
        }
    }

    public final void logoutIfLoggedIn() {
        if (Session.getInstance().getString(15, (String) null) != null) {
            App.getInstance().getExecutor().execute(new LogoutTask(this));
        }
    }

    public final boolean processLoginSuccessUrl(String url) {
        boolean ok = false;
        try {
            String regex = "webview/";
            int index = url.indexOf(regex);

            // The redirect must be on the SSO host and contain "webview/" after its start. For a
            // path ending in webview/A/B, data is "A/B" and params is [A, B]. With a single
            // segment, params[1] throws, the catch logs it and false is returned.
            if (index > 0 && isSsoHost(url)) {
                String data = url.substring(index + regex.length());
                String[] params = data.split("/");
                App.getInstance().getExecutor().execute(new LoginTask(this, params[0], params[1]));
                ok = true;
            }
        } catch (Throwable ex) {
            Log.e("SSO", "processLoginSuccessUrl error", ex);
        }
        return ok;
    }

    boolean isSsoHost(String url) {
        String baseHost = Uri.parse(baseUrl).getHost();
        // Hosts are compared case-insensitively; if baseUrl has no host, no URL matches.
        return baseHost != null && baseHost.equalsIgnoreCase(Uri.parse(url).getHost());
    }

}
