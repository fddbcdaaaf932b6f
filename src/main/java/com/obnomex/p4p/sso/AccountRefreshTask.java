/*
 * Runnable that, once run, passes the appId of the refreshed account to App.onSetResourceId;
 * LogoutTask posts it to the UI thread when an activity exists.
 */
package com.obnomex.p4p.sso;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppStatusInfo;

final class AccountRefreshTask implements Runnable {
    final LogoutTask logoutTask;
    final AppStatusInfo account;

    AccountRefreshTask(LogoutTask logoutTask, AppStatusInfo account) {
        this.logoutTask = logoutTask;
        this.account = account;
    }

    @Override
    public final void run() {
        App.getInstance().onSetResourceId(account.appId);
    }
}
