/*
 * Runnable that hides the main activity's progress indicator, then shows a payment-failed message
 * dialog without a button listener.
 */
package com.obnomex.cobi;

import com.obnomex.cobispiele.R;

final class PaymentFailedRunnable implements Runnable {

    final MainActivity activity;

    PaymentFailedRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.hideProgress();
        activity.showMessageDialog(0, R.string.paymentFailedTryLater, 0, null);
    }

}
