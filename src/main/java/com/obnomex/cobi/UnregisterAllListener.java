/*
 * Confirm-button listener for unregistering all devices. It shows progress and runs FlagCheckTask
 * with the current app ID, and the result arrives in AppIdDialog.onFlagChecked.
 */
package com.obnomex.cobi;

import android.content.DialogInterface;

import com.obnomex.p4p.FlagCheckTask;
import com.obnomex.p4p.Session;

final class UnregisterAllListener implements DialogInterface.OnClickListener {

	final AppIdDialog dialog;

	UnregisterAllListener(AppIdDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {

		dialog.activity.showProgress();
		new FlagCheckTask(Session.getInstance().getAppId(),
				dialog).execute((Void) null);
	}
}
