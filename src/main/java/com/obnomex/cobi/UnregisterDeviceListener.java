/*
 * Confirm-button listener for unregistering this device. It shows progress and runs RefreshTask
 * with the current app ID, and the result arrives in AppIdDialog.onRefreshed.
 */
package com.obnomex.cobi;

import android.content.DialogInterface;

import com.obnomex.p4p.RefreshTask;
import com.obnomex.p4p.Session;

final class UnregisterDeviceListener implements DialogInterface.OnClickListener {

	final AppIdDialog dialog;

	UnregisterDeviceListener(AppIdDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {

		dialog.activity.showProgress();
		new RefreshTask(Session.getInstance().getAppId(),
				dialog).execute((Void) null);
	}
}
