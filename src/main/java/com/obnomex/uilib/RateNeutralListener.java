/*
 * Handles the neutral button: it closes the dialog and postpones the next prompt by the snooze
 * time through RateAppHelper.snooze.
 */
package com.obnomex.uilib;

import android.content.DialogInterface;

final class RateNeutralListener implements DialogInterface.OnClickListener {
    final RateDialogRunnable parent;

    RateNeutralListener(RateDialogRunnable parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        RateAppHelper.snooze(this.parent.activity);
    }
}
