/*
 * Dialog cancel handler that calls closeActivity2, so cancelling finishes the activity and ends
 * the process in onDestroy.
 */
package com.obnomex.p4p;

import android.content.DialogInterface;

final class CloseCancelListener implements DialogInterface.OnCancelListener {
    final P4PActivity activity;

    @Override
    public final void onCancel(final DialogInterface dialog) {
        this.activity.closeActivity2();
    }

    CloseCancelListener(final P4PActivity p_activity) {
        super();
        this.activity = p_activity;

    }
}
