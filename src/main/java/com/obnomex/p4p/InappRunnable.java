/*
 * When run, starts a fresh CouponMessageTask with the captured InappMessage as its single
 * argument, so each run gets its own task instance.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.inappmsg.CouponMessageTask;
import com.obnomex.p4p.inappmsg.InappMessage;

final class InappRunnable implements Runnable {
    final App app;
    final InappMessage message;

    InappRunnable(App app, InappMessage message) {
        this.app = app;
        this.message = message;
    }

    @Override
    public final void run() {
        CouponMessageTask task = new CouponMessageTask();
        task.executeTask(new InappMessage[]{this.message});
    }
}
