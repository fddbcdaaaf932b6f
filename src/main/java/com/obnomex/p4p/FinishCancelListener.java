/*
 * Dialog cancel handler that only finishes the activity; exitOnDestroy stays unset, so the process
 * keeps running after onDestroy.
 */
package com.obnomex.p4p;

import android.content.DialogInterface;

final class FinishCancelListener implements DialogInterface.OnCancelListener {
    final P4PActivity activity;

    @Override
    public final void onCancel(final DialogInterface p_dialogInterface) {
        this.activity.finish();
    }

    FinishCancelListener(final P4PActivity p_activity) {
        super();
        this.activity = p_activity;
    }
}
