/*
 * Closes the owning activity through closeActivity2 whenever the attached dialog is cancelled.
 */
package com.obnomex.cobi;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
	final CBActivity activity;

	DialogCancelListener(CBActivity owner) {
		activity = owner;
	}

	public final void onCancel(DialogInterface dialog) {
		activity.closeActivity2();
	}
}
