/*
 * Android service that returns the one binder built in its constructor to every bind request and
 * asks, through START_STICKY, to be restarted after the system kills it.
 */
package com.obnomex.p4p.cloud;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CloudBookmarksService extends Service {

    private final CloudBookmarksServiceStub binder;

    public CloudBookmarksService() {
        binder = new BookmarkServiceBinder(this);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return this.binder;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        return START_STICKY;
    }
}
