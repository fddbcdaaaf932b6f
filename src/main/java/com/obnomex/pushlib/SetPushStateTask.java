/*
 * Turns push on or off for this device on the push server, on the thread that
 * PushRegistrar.setPushState starts. When a push server URL is set, it sends setpushstateon or
 * setpushstateoff with the same URL-encoded device, app, language and country fields as the other
 * push tasks. Only after an errorCode of OK does the requested state become the registrar's
 * pushState; it is then saved and passed to the listener. Otherwise the stored state stays as it
 * was and the listener is not called.
 */
package com.obnomex.pushlib;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.Session;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.HttpResult;

import java.net.URLEncoder;

import org.json.JSONObject;

final class SetPushStateTask implements Runnable {
	final PushRegistrar owner;
	final boolean enabled;
	final PushStateListener listener;

	SetPushStateTask(PushRegistrar owner, boolean enabled,
			PushStateListener listener) {
		this.owner = owner;
		this.enabled = enabled;
		this.listener = listener;
	}

	@Override
	public final void run() {
		try {
			if (App.getInstance() != null
					&& App.getInstance().getState() != null
					&& App.getInstance().getState().getMainJson() != null
					&& App.getInstance().getState().getMainJson().getPushServerUrl() != null
					&& App.getInstance().getState().getMainJson().getPushServerUrl().length() != 0) {
				String newsstandNumStr = "0";
				if (AppConfig.instance.stickyFlag) {
					newsstandNumStr = "1";
				}
				String udid = URLEncoder.encode(Session.getInstance()
						.getDeviceId());
				String os_version = URLEncoder.encode(Session.getOsVersion());
				String app_version = URLEncoder.encode(AppConfig.instance.getVersion());
				String device_version = URLEncoder.encode(Session
						.getDeviceModel());
				String appid = URLEncoder.encode(AppConfig.instance.getBaseUrl());
				Session.getInstance();
				String language = URLEncoder.encode(Session.getLanguage2());
				String country = URLEncoder.encode(Session.getInstance().getString(1,
						"de"));

				String enabledStr = "setpushstateon";
				// Example: enabled false gives a query starting "opcode=setpushstateoff&udid=",
				// and enabled true gives "opcode=setpushstateon&udid=".
				if (!enabled) {
					enabledStr = "setpushstateoff";
				}
				String requestData = "opcode=" + enabledStr + "&udid=" + udid
						+ "&appid=" + appid + "&newsstand=" + newsstandNumStr
						+ "&app_version=" + app_version + "&os_version="
						+ os_version + "&device_version=" + device_version
						+ "&language=" + language + "&country=" + country
						+ "&os_type=android";

				HttpResult<String> resp = HttpHelper.get(App.getInstance()
						.getState().getMainJson().getPushServerUrl() + "?" + requestData);
				if (resp.isSuccess()) {
					String content = resp.getBody();
					JSONObject object = new JSONObject(content);
					if (object.getString("errorCode").equalsIgnoreCase("OK")) {
						// The requested value is stored, not a value read from the reply, so the
						// server's OK counts as confirmation.
						owner.pushState = enabled;
						owner.save();
						// The listener runs on this worker thread, not the UI thread, so UI work
						// inside it must be posted.
						if (listener != null) {
							listener.onPushStateChanged(owner.pushState);
						}
					}
				}
			}
		} catch (Exception ex) {
		}

	}
}
