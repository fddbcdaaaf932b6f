/*
 * Dialog button listener that pops the top page of the settings activity's navigation container
 * with animation after a coupon succeeds.
 */
package com.obnomex.cobi;

import android.content.DialogInterface;

final class CouponSuccessListener implements DialogInterface.OnClickListener {

    final SettingsActivity activity;

    CouponSuccessListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.navContainer.pop(true);
    }

}
