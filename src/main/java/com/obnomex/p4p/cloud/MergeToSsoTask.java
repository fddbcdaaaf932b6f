/*
 * Sends a GET to the manager's merge URL with its appId and ssoId query and reports failures as
 * code 2 errors: a failed request, a body whose errorCode equals "ERROR" ignoring case, or any
 * exception. Success posts nothing.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.util.HttpHelper;
import com.obnomex.util.HttpResult;

import org.json.JSONObject;

final class MergeToSsoTask implements Runnable {

	final CloudManager manager;
	CloudManager sso;

	MergeToSsoTask(CloudManager manager, CloudManager sso) {
		this.manager = manager;
		this.sso = sso;
	}

	@Override
	public final void run() {
		try {
			final HttpResult response = HttpHelper.get(manager.mergeUrl + "?" + manager.getQuery());
			if (!response.isSuccess()) {
				CloudError.sendErrorMessage(manager, "MergeToSsoTask", "commStatus NOT Ok", response.getError());
			} else {
				final JSONObject result = new JSONObject((String) response.getBody());
				// A body that lacks errorCode throws here and is reported from the catch as a
				// "run() Error".
				final String errorCode = result.getString("errorCode");
				final String errorMsg = result.optString("error", "No Error Msg");

				if (errorCode.equalsIgnoreCase("ERROR")) {
					CloudError.sendErrorMessage(manager, "MergeToSsoTask: " + errorCode, errorMsg, response.getError());
				}
			}
		} catch (final Throwable e) {
			CloudError.sendErrorMessage(manager, "MergeToSsoTask", "run() Error", e);
		}
	}
}
