/*
 * Handles the negative button: it closes the dialog and records the current version as rated, so
 * the prompt stops for this version.
 */
package com.obnomex.uilib;

import android.content.DialogInterface;

final class RateNegativeListener implements DialogInterface.OnClickListener {
    final RateDialogRunnable parent;

    RateNegativeListener(RateDialogRunnable parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        RateAppHelper.markRated(this.parent.activity);
    }
}
