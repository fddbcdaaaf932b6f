/*
 * Dialog cancel handler, for example for back or a touch outside, that calls closeActivity2 so the
 * process exits on destroy.
 */
package com.obnomex.p4p;

import android.content.DialogInterface;

final class CloseOnCancelListener implements DialogInterface.OnCancelListener {
    final P4PActivity activity;

    @Override
    public final void onCancel(final DialogInterface p_dialogInterface) {
        this.activity.closeActivity2();
    }

    CloseOnCancelListener(final P4PActivity p_activity) {
        super();
        this.activity = p_activity;
    }
}
