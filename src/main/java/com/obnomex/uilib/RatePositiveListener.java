/*
 * Handles the positive button: it closes the dialog and opens the app's store page, which also
 * marks the version rated when the page opens.
 */
package com.obnomex.uilib;

import android.content.DialogInterface;

final class RatePositiveListener implements DialogInterface.OnClickListener {
    final RateDialogRunnable parent;

    RatePositiveListener(RateDialogRunnable parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        RateAppHelper.openMarket(this.parent.activity);
    }
}
