/*
 * Thread that hands its captured vector to App.processInappMessages, off the starting thread.
 */
package com.obnomex.p4p;

import java.util.Vector;

final class VectorThread extends Thread {
    final App app;
    final Vector items;

    VectorThread(App app, Vector items) {
        super();
        this.app = app;
        this.items = items;
    }

    @Override
    public final void run() {
        this.app.processInappMessages(this.items);
    }
}
