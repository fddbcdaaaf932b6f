/*
 * Runs on the App executor after a sign-in redirect is recognised. It stores the two ids in the
 * Session, reprocesses the App state with the current issue and download stores, and posts
 * evSsoStateChanged.
 */
package com.obnomex.p4p.sso;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Session;

final class LoginTask implements Runnable {
    final SsoSession manager;
    final String ssoId;
    final String udid;

    LoginTask(SsoSession manager, String ssoId, String udid) {
        this.manager = manager;
        this.ssoId = ssoId;
        this.udid = udid;
    }

    @Override
    public final void run() {
        // The field named ssoId goes to setAppId and udid goes to setSsoId; SsoSession passes the
        // first and second URL segments in that order.
        Session.getInstance().setAppId(ssoId);
        Session.getInstance().setSsoId(udid);

        App.getInstance().processState(App.getInstance().getState(), App.getInstance().getIssueStore(), App.getInstance().getDownloadStore(), false, true);
        EventBus.post("evSsoStateChanged", this);
    }
}
