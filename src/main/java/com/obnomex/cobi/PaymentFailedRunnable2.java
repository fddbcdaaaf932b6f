/*
 * Hides the buy activity's progress indicator and shows a message that payment failed and to try
 * later.
 */
package com.obnomex.cobi;

import com.obnomex.cobispiele.R;

final class PaymentFailedRunnable2 implements Runnable {
	final BuyActivity activity;

	PaymentFailedRunnable2(BuyActivity owner) {
		activity = owner;
	}

	public final void run() {
		activity.hideProgress();

		activity.showMessageDialog(0, R.string.paymentFailedTryLater, 0,
				null);
	}
}
