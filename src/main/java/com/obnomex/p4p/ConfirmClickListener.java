/*
 * Handles the continue button of ExitDialog. It attaches the app's pending ActivityTask to the
 * current activity, then starts a new thread running a DelayedUiTask with that activity, the
 * configured connect timeout and the task. Any Throwable raised on the way is caught and ignored.
 */
package com.obnomex.p4p;

import android.content.DialogInterface;

final class ConfirmClickListener implements DialogInterface.OnClickListener {
    final ExitDialog dialog;

    ConfirmClickListener(ExitDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
        try {
            P4PActivity activity = this.dialog.app.getActivity();
            com.obnomex.util.gui.ActivityTask pendingTask = this.dialog.app.pendingTask;
            int timeout = AppConfig.connectTimeoutMs;
            pendingTask.attach(activity);
            new Thread(new DelayedUiTask(activity, timeout, pendingTask)).start();
        } catch (Throwable e) {
        }
    }
}
