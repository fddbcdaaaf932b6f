/*
 * Dialog click handler that calls closeActivity2; the activity finishes and the process exits once
 * onDestroy runs, whichever button was pressed.
 */
package com.obnomex.p4p;

import android.content.DialogInterface;

final class CloseClickListener implements DialogInterface.OnClickListener {
    final P4PActivity activity;

    @Override
    public final void onClick(final DialogInterface p_dialog, final int p_id) {
        this.activity.closeActivity2();
    }

    CloseClickListener(final P4PActivity p_activity) {
        super();
        this.activity = p_activity;
    }
}
