/*
 * Asks the push server whether push is on for this device, on the thread that
 * PushRegistrar.fetchPushState starts. It runs only when the app state holds a non-empty push
 * server URL. It sends opcode getpushstate as a GET query with URL-encoded device, app, language
 * and country fields. On an errorCode of OK it stores the state in the registrar, saves it and
 * reports it to the listener. Any failure leaves the stored state unchanged and the listener is
 * not called.
 */
package com.obnomex.pushlib;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.Session;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.HttpResult;

import java.net.URLEncoder;

import org.json.JSONObject;

final class PushStateTask implements Runnable {
	final PushRegistrar owner;
	final PushStateListener listener;

	PushStateTask(PushRegistrar owner, PushStateListener listener) {
		this.owner = owner;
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
				// The newsstand parameter is "1" when the sticky flag is set and "0" otherwise.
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
				// Slot 1 of the session settings supplies the country value, with "de" when
				// nothing is stored.
				String country = URLEncoder.encode(Session.getInstance().getString(1,
						"de"));

				String requestData = "opcode=getpushstate&udid=" + udid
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
					// A reply without errorCode or state makes getString throw, and the catch
					// below ends the task quietly.
					if (object.getString("errorCode").equalsIgnoreCase("OK")) {
						// Only the text "true", in any letter case, turns the state on; "TRUE"
						// gives true and "1" gives false.
						owner.pushState = object.getString("state")
								.equalsIgnoreCase("true");
						owner.save();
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
