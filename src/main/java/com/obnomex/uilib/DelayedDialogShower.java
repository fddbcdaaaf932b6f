/*
 * Runs on a background thread, sleeps for delayMillis, then posts a DelayedShowTask to the
 * activity's UI thread to show the dialog. Any throwable during the sleep, such as an interrupt,
 * is swallowed, and the dialog is still shown.
 */
package com.obnomex.uilib;

import android.app.Activity;

final class DelayedDialogShower implements Runnable {

	final int delayMillis;
	final Activity activity;
	final StringInputDialog dialog;

	DelayedDialogShower(StringInputDialog dialog, int delayMillis,
			Activity activity) {
		super();
		this.dialog = dialog;
		this.delayMillis = delayMillis;
		this.activity = activity;
	}

	@Override
	public final void run() {
		try {
			Thread.sleep(delayMillis);
		} catch (Throwable t) {
		}
		activity.runOnUiThread(new DelayedShowTask(this));
	}
}
