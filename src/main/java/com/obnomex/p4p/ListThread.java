/*
 * Thread that passes its captured list to App.reportDownloads, off the starting thread.
 */
package com.obnomex.p4p;

import java.util.List;

final class ListThread extends Thread {
    final App app;
    final List items;

    ListThread(App app, List items) {
        super();
        this.app = app;
        this.items = items;
    }

    @Override
    public final void run() {
        this.app.reportDownloads(this.items);
    }
}
