/*
 * Wraps the settings JSON and answers lookups with fallbacks: the "Android" object or else
 * "forAll", then a named object or else "default", then a string value.
 */
package com.obnomex.p4p.appconfig;

import com.obnomex.p4p.App;

import org.json.JSONObject;

public final class PlatformSettings {
    private String platform;
    private JSONObject settingsJson;

    /**
     * Returns null, after printing the stack trace, when the text is not a JSON object, including
     * an empty string.
     */
    public static PlatformSettings create(String settingsJson) {
        try {
            PlatformSettings result = new PlatformSettings();
            // results of the platform checks are not used here
            App.getInstance();
            App.isOffline();
            App.getInstance();
            App.isKiosk();

            result.platform = "Android";
            result.settingsJson = new JSONObject(settingsJson);
            return result;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The platform argument selects the inner object and section names the value key. Example:
     * {"forAll":{"default":{"x":"1"}}} with platform "p" and section "x" gives "1". Returns null
     * when a level is missing.
     */
    public final String getSetting(String platform, String section, String parameter) {
        JSONObject settings = this.settingsJson.optJSONObject(this.platform);
        if (settings == null) {
            settings = this.settingsJson.optJSONObject("forAll");
        }

        if (settings != null) {
            JSONObject sectionSettings = settings.optJSONObject(platform);
            if (sectionSettings == null) {
                sectionSettings = settings.optJSONObject("default");
            }

            if (sectionSettings != null) {
                return sectionSettings.optString(section, null);
            }
        }

        return null;
    }
}
