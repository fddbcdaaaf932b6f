/*
 * Holds the server's app-status answer. The JSON constructor reads the first object of an array:
 * appId, the new and reset flags (1 means true), an ok status and optional sso ids. It then
 * decides whether the answer is valid. The no-argument constructor gives an all-false, all-null
 * instance for failed requests.
 */
package com.obnomex.p4p;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppStatusInfo
{
	public boolean valid;

	public String appId;

	public String ssoId;

	public String p4pSsoId;

	public boolean isNew;

	public boolean isReset;

	public boolean appChanged;

	public boolean success;

	public AppStatusInfo() {
		this.valid= false;
		this.appId= null;
		this.ssoId= null;
		this.p4pSsoId= null;
		this.isNew= false;
		this.isReset= false;
		this.appChanged= false;
		this.success= false;
	}

	public AppStatusInfo(String strJSON) throws JSONException {

		this.valid= false;
		this.appId= null;
		this.ssoId= null;
		this.p4pSsoId= null;
		this.isNew= false;
		this.isReset= false;
		this.appChanged= false;

		// An empty array, or a missing appId, new, reset or status key, throws JSONException to
		// the caller.
		JSONObject obj = new JSONArray(strJSON).getJSONObject(0);

		this.appId = obj.getString("appId");
		this.isNew= obj.getInt("new") == 1;
		this.isReset= obj.getInt("reset") == 1;
		this.success= obj.getString("status").equalsIgnoreCase("ok");
		this.ssoId= obj.optString("sso_id", null);
		this.p4pSsoId= obj.optString("p4pssoId", null);

		if (this.success) {
			if (this.isNew || this.isReset) {
				this.valid = true;
				this.appChanged = false;
			}
			else { // appChanged = appId isn't matching
				// A known app, neither new nor reset, is valid only if Session string slot 11
				// equals appId ignoring case; no stored value counts as changed.
				String s = Session.getInstance().getString(11, (String) null);
				this.appChanged = s == null || !s.equalsIgnoreCase(this.appId);
				this.valid = !this.appChanged;
			}
		}
	}



}
