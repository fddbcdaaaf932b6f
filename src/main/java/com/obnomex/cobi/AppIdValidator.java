package com.obnomex.cobi;

import com.obnomex.cobispiele.R;
import com.obnomex.p4p.ActivateTask;
import com.obnomex.p4p.RefreshTask;
import com.obnomex.uilib.TextEntryDialog;
import com.obnomex.uilib.TextEntryListener;

/**
 * Checks the text entered in the app id dialog against appId.
 */
final class AppIdValidator implements TextEntryListener {
	final String appId;
	final CBApplication application;

	AppIdValidator(CBApplication application, String appId) {
		this.application = application;
		this.appId = appId;
	}

	@Override
	public final void onTextEntered(TextEntryDialog dialog, String text) {
		// A null text triggers a refresh instead of validation.
		if (text == null) {
			application.getCurrentActivity().showLoading();
			new RefreshTask(appId, application).execute(new Void[] { null });
		} else if (text.length() < appId.length()) {
			dialog.setMessage(application
					.getString(R.string.settAppIdEnterIdTooShort));
			dialog.show(application.getCurrentActivity(), 100);
		} else if (text.equalsIgnoreCase(appId)) {
			new ActivateTask(application.getActivationInfo()).execute(new Void[] { null });
		} else {
			dialog.setMessage(application
					.getString(R.string.settAppIdEnterIdInvalid));
			dialog.show(application.getCurrentActivity(), 100);
		}

		// Always cleared, even when the dialog is shown again.
		application.oldAppIdDialog = null;
	}
}
