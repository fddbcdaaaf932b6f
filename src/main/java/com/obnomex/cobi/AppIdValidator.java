/*
 * Checks text typed into an input dialog against the expected app id. Null input starts a refresh
 * with a progress display, and a case-insensitive match starts activation. Any other input shows
 * the dialog again after 100 ms with a message.
 */
package com.obnomex.cobi;

import com.obnomex.cobispiele.R;
import com.obnomex.p4p.ActivateTask;
import com.obnomex.p4p.RefreshTask;
import com.obnomex.uilib.StringInputDialog;
import com.obnomex.uilib.InputListener;

final class AppIdValidator implements InputListener {
	final String appId;
	final CBApplication application;

	AppIdValidator(CBApplication application, String appId) {
		this.application = application;
		this.appId = appId;
	}

	@Override
	public final void onInput(StringInputDialog dialog, String text) {
		if (text == null) {
			application.getActivity().showProgress();
			new RefreshTask(appId, application).execute(new Void[] { null });
		} else if (text.length() < appId.length()) {
			dialog.setMessage(application
					.getString(R.string.settAppIdEnterIdTooShort));
			dialog.showDelayed(application.getActivity(), 100);
		} else if (text.equalsIgnoreCase(appId)) {
			new ActivateTask(application.getState()).execute(new Void[] { null });
		} else {
			dialog.setMessage(application
					.getString(R.string.settAppIdEnterIdInvalid));
			dialog.showDelayed(application.getActivity(), 100);
		}

		// Runs after every branch, so the application stops holding the previous id dialog.
		application.oldAppIdDialog = null;
	}
}
