package com.obnomex.p4p;

import com.obnomex.util.gui.ActivityTask;

/**
 * Waits for the given delay, then runs the task on the activity's UI thread.
 */
final class DelayedUiTask implements Runnable {
    /**
     * Run off the UI thread, because the sleep blocks whichever thread executes it. An interrupt
     * during the sleep skips the task entirely.
     */
    final int delayMillis;
    final ActivityTask uiTask;
    final P4PActivity activity;

    @Override
    public final void run() {
        try {
            Thread.sleep(delayMillis);
            activity.runOnUiThread(this.uiTask);
        } catch (final Throwable ignore) {
        }
    }

    DelayedUiTask(final P4PActivity p_activity, final int p_delayMs, final ActivityTask p_task) {
        this.activity = p_activity;
        this.delayMillis = p_delayMs;
        this.uiTask = p_task;
    }
}
