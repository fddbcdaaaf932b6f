/*
 * Handles the exit button of ExitDialog. When the app has an initTask, it takes that task's
 * monitor before ending the process, so exit waits for any holder of the same lock. With no
 * initTask the click does nothing.
 */
package com.obnomex.p4p;

import android.content.DialogInterface;

final class ExitClickListener implements DialogInterface.OnClickListener {
    final ExitDialog dialog;

    ExitClickListener(ExitDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
        try {
            ExecutorAsyncTask task = this.dialog.app.initTask;
            if (task != null) {
                synchronized (task) {
                    System.exit(0);
                }
            }
        } catch (Throwable e) {
        }
    }
}
