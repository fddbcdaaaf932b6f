/*
 * Dialog button handler that calls closeActivity2, which finishes the activity and has onDestroy
 * end the whole process.
 */
package com.obnomex.p4p;

import android.content.DialogInterface;

final class CloseButtonListener implements DialogInterface.OnClickListener {
    final P4PActivity activity;

    @Override
    public final void onClick(final DialogInterface dialog, final int v) {
        this.activity.closeActivity2();
    }

    CloseButtonListener(final P4PActivity p_activity) {
        super();
        this.activity = p_activity;
    }
}
