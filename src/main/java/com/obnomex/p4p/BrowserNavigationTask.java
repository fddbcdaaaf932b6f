/*
 * Runnable posted to the UI thread that calls shouldIntercept on the activity's client and does
 * nothing when no client is set.
 */
package com.obnomex.p4p;

final class BrowserNavigationTask implements Runnable {
    final InappBrowserActivity activity;

    @Override
    public final void run() {
        if (activity.client != null) {
            activity.client.shouldIntercept();
        }
    }

    BrowserNavigationTask(final InappBrowserActivity p_activity) {
        super();
        this.activity = p_activity;
    }
}
