/*
 * ActivityTask that shows or cancels an exit confirmation on the activity's UI thread. In its
 * build branch, execute creates a cancelable AlertDialog that ignores outside touches. The
 * positive button resumes the pending task through ConfirmClickListener and the negative button
 * quits through ExitClickListener. When dismissRequested is set, execute cancels the stored dialog
 * instead.
 */
package com.obnomex.p4p;

import android.app.AlertDialog;

import com.obnomex.R;

final class ExitDialog extends com.obnomex.util.gui.ActivityTask {
    /**
     * Read by both click listeners to reach the App.
     */
    App app;
    boolean dismissRequested;
    AlertDialog dialog;

    public final void show() {
        // Setting the flag makes the posted execute take the cancel branch, which needs an
        // existing dialog.
        this.dismissRequested = true;
        this.activity.runOnUiThread(this);
    }

    @Override
    protected final void execute() {
        try {
            if (this.dismissRequested) {
                this.dialog.cancel();
                this.dialog = null;
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                builder.setMessage(R.string.exit_dialog_message);
                builder.setPositiveButton(R.string.exit_dialog_continue, new ConfirmClickListener(this));
                builder.setNegativeButton(R.string.exit_dialog_exit, new ExitClickListener(this));
                this.dialog = builder.create();
                this.dialog.setCanceledOnTouchOutside(false);
                this.dialog.setCancelable(true);
                this.dialog.show();
            }
        } catch (Throwable e) {
        }
    }
}
