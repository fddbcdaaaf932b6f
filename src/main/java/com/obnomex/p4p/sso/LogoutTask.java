/*
 * Signs the device out of SSO on the App executor. It builds the logout URL from the device id and
 * the stored SSO id, then calls it. On a successful reply it may clear the stored id, refreshes
 * the App session and posts evSsoStateChanged. When the refreshed info is invalid and the app
 * changed, it hands the new appId to App.onSetResourceId. Every error is only logged.
 */
package com.obnomex.p4p.sso;

import android.util.Log;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppStatusInfo;
import com.obnomex.p4p.Session;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.HttpResult;

import org.json.JSONObject;

final class LogoutTask implements Runnable {
    final SsoSession manager;

    LogoutTask(SsoSession manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        try {
            String udid = Session.getInstance().getDeviceId();
            // Key 15 is the value SsoSession treats as the current SSO id; logoutIfLoggedIn
            // schedules this task only when it is non-null.
            String p4pssoId = Session.getInstance().getString(15, (String) null);

            HttpResult<String> result = HttpHelper.get(
                    manager.baseUrl + manager.logoutPath.replace("{udid}", udid).replace("{p4pssoId}", p4pssoId));
            if (result.isSuccess()) {
                JSONObject json = new JSONObject(result.getBody());
                String appId = json.optString("appId");
                String ssoId = json.optString("p4pssoId");

                // The stored SSO id is cleared only when both fields read back as the text "null".
                // A missing key yields an empty string and leaves the id in place.
                if (appId.equals("null") && ssoId.equals("null")) {
                    Session.getInstance().setSsoId(null);
                }

                AppStatusInfo info = App.getInstance().refreshSession(true);
                EventBus.post("evSsoStateChanged", this);

                if(info != null) {
                    if(!info.valid && info.appChanged) {
                        // Without an activity, onSetResourceId runs directly on this executor
                        // thread.
                        if(App.getInstance().getActivity() != null) {
                            App.getInstance().getActivity().runOnUiThread(new AccountRefreshTask(this, info));
                        } else {
                            App.getInstance().onSetResourceId(info.appId);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Log.e("SSO", "logout error", e);
        }
    }
}
