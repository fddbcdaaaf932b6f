/*
 * After sleeping for reportDelayMs, checks the monitor: if no components are counted active, marks
 * it active and asks App to invalidate its state. An interrupted sleep still runs the check, and
 * all errors are swallowed.
 */
package com.obnomex.p4p;

final class ActivityTimeoutThread extends Thread {
    final GlobalAppMonitor monitor;

    @Override
    public final void run() {
        try {
            Thread.sleep(GlobalAppMonitor.reportDelayMs);
        } catch (final Throwable t) {
        }

        try {
            if (this.monitor.activeCmpCount <= 0) {
                this.monitor.active = true;
                App.getInstance().invalidateState();
            }
        } catch (final Throwable t2) {
        }
    }

    private ActivityTimeoutThread(final GlobalAppMonitor p_monitor) {
        this.monitor = p_monitor;
    }

    ActivityTimeoutThread(final GlobalAppMonitor p_monitor, byte p_unused) {
        this(p_monitor);
    }
}
