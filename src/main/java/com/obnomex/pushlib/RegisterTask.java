/*
 * Sends a push token to the push server, on the thread that PushRegistrar.registerToken starts. It
 * uses opcode register with the URL-encoded token, plus the same guard and query fields as the
 * other push tasks. Only when the server replies with errorCode OK is the token copied into the
 * registrar and saved, which makes isRegistered return true. A failed request, a non-OK reply or
 * any exception keeps the previous token, and nothing reports the outcome to the caller.
 */
package com.obnomex.pushlib;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.Session;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.HttpResult;

import java.net.URLEncoder;

import org.json.JSONObject;

final class RegisterTask implements Runnable {
	final PushRegistrar owner;
	final String token;

	RegisterTask(PushRegistrar owner, String token) {
		this.owner = owner;
		this.token = token;
	}

	@Override
	public final void run() {
		try {
			// Without a non-empty push server URL, nothing is sent and the token is not stored.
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

				String requestData = "opcode=register&token="
						+ URLEncoder.encode(token) + "&udid=" + udid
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
					// A reply without an errorCode key makes getString throw, so the token is not
					// stored.
					if (object.getString("errorCode").equalsIgnoreCase("OK")) {
						// registered
						owner.token = token;
						owner.save();
					}
				}
			}
		} catch (Exception ex) {
		}

	}
}
