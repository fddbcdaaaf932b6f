/*
 * Dialog click handler that only finishes the activity; unlike closeActivity2, it leaves
 * exitOnDestroy unset, so the process survives.
 */
package com.obnomex.p4p;

import android.content.DialogInterface;

final class FinishClickListener implements DialogInterface.OnClickListener {
    final P4PActivity activity;

    @Override
    public final void onClick(final DialogInterface p_dialog, final int p_id) {
        this.activity.finish();
    }

    FinishClickListener(final P4PActivity p_activity) {
        super();
        this.activity = p_activity;
    }
}
