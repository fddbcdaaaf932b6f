/*
 * Builds and shows the rating AlertDialog for the activity. Each button's listener holds this
 * runnable so it can reach the activity.
 */
package com.obnomex.uilib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.obnomex.R;

final class RateDialogRunnable implements Runnable {
    final Activity activity;

    RateDialogRunnable(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        final String title1 = activity.getString(R.string.rate_title);
        final String appName = activity.getString(R.string.app_name);

        // An empty rate_title leaves the dialog without a title. Otherwise the app name fills the
        // format argument.
        if (title1.length() > 0) {
            dialogBuilder.setTitle(String.format(title1, appName));
        }

        dialogBuilder.setMessage(R.string.rate_message);
        final DialogInterface.OnClickListener positiveListener = new RatePositiveListener(this);
        dialogBuilder.setPositiveButton(R.string.rate_positive, positiveListener);
        // The snooze button is added only when snoozeMs is positive, which holds once
        // RateAppHelper.init has run.
        if (RateAppHelper.snoozeMs > 0) {
            dialogBuilder.setNeutralButton(R.string.rate_neutral, new RateNeutralListener(this));
        }
        dialogBuilder.setNegativeButton(R.string.rate_negative, new RateNegativeListener(this));
        // The dialog is not cancelable, so back or an outside tap cannot close it; one of the
        // buttons must be chosen.
        dialogBuilder.setCancelable(false);
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }
}
