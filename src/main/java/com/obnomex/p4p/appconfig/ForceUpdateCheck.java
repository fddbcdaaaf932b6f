package com.obnomex.p4p.appconfig;

import android.text.TextUtils;

import com.obnomex.p4p.App;
import com.obnomex.util.VersionComparator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * This is helper class for checking if update is needed  from minVersion report retrieved from settings
 */

public final class ForceUpdateCheck {

    /**
     * Supplies the settings JSON and the fallback minimum app version.
     */
    private AppConfig config;

    public ForceUpdateCheck(AppConfig config) {
        this.config = config;
    }

    /**
     * Helper method for checking which minVersion is specified for testedOsVersion by comparison of most similar strings in hash map
     * @param testedOsVersion this os version
     * @param hm extracted hash map with minVersions specification where key is os version, value is minVersion
     * @return value for extracted config where key is best matching valid related string
     */

    private static String lookupPrefix(String testedOsVersion, HashMap<String, String> hm) {
        // Tries ever shorter prefixes of the OS version, longest first, e.g. "4.1.1" checks
        // "4.1.1", "4.1.", "4.1", "4.", then "4". The empty prefix is never tried.
        String key = null;
        for (int i = 0; i < testedOsVersion.length(); i++) {
            key = testedOsVersion.substring(0, testedOsVersion.length() - i);
            if (hm.containsKey(key)) {
                return hm.get(key);
            }
        }
        // Falls back to the "default" key; returns null if neither a prefix nor "default" matches.
        if (hm.containsKey("default")) {
            return hm.get("default");
        }
        return null;
    }

    private static String lookupForCurrentOs(HashMap<String, String> hm) {
        String testedOsVersion = com.obnomex.p4p.AppConfig.getAndroidVersion();
        return lookupPrefix(testedOsVersion, hm);
    }


    /**
     * Helper method for generating report for devs about minVersions presented in settings
     * the key part of report is results of @lookupPrefix for every test version of Android OS
     * @param appConfig is config with initialized settings
     * @return ArrayList of strings to more mavigable logging report
     */
    public static ArrayList<String> buildReport(AppConfig appConfig) {
        // A fixed set of OS version strings, run against both the live settings and the built-in
        // table below.
        String[] test = new String[]{"test", "1.0.1", "1.1.0", "10.1.0", "2.0.1", "2", "2.3.3", "4.0.3", "4.0.4", "4.1.11", "4.1.1", "4.1", "4.1.100", "4.2", "4.2.1", "4.3", "4.4.4", "5"};

        ArrayList<String> report = new ArrayList<String>();
        report.add("Results are presented as: \n\"os version --> minVersion for this os\"\n null in minVersion means no settings found for this os - it would check old parameters ");
        report.add("This dialog shows results of ForceUpdateCheck for os versions: ");
        report.add(TextUtils.join(", ", test) + "\n" );
        try {
            // A missing "Android" or "minVersion" key makes optString return "", which fails to
            // parse. The platform section is then skipped, but the built-in test table below is
            // still reported.
            JSONObject settings = new JSONObject(appConfig.getSettings());
            JSONObject mobileSettings = new JSONObject(settings.optString("Android"));
            JSONObject minVersions = new JSONObject(mobileSettings.optString("minVersion"));

            HashMap<String, String> hm = new HashMap<String, String>();

            Iterator<String> keys = minVersions.keys();
            if (keys.hasNext()) {
                report.add("This results come from current settings on platform: ");
                report.add("Platform settings: ");
            }

            while (keys.hasNext()) {
                String osVersion = keys.next();
                String minVersion = minVersions.optString(osVersion);
                hm.put(osVersion, minVersion);
                report.add("OS: " + osVersion + " minVersion:  " + minVersion);
            }

            for (String os : test) {
                report.add(os + " --> " + lookupPrefix(os, hm));
            }
            report.add("");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Built-in table holding edge keys such as "5." and "4.1/2.3" to show how prefix matching
        // treats them.
        HashMap<String, String> test2 = new HashMap<String, String>();
        test2.put("2.8", "2.8.0");
        test2.put("3.0.2", "3.0.2");
        test2.put("4", "4.0.0");
        test2.put("4.1", "4.1.0");
        test2.put("4.1.1", "4.1.1");
        test2.put("4.1.10", "4.1.10");
        test2.put("4.1.15", "4.1.15");
        test2.put("4.1/2.3", "4.1.3");
        test2.put("4.2.11", "4.2.11");
        test2.put("4.3", "4.3.0");
        test2.put("4.3.1.1", "4.3.1");
        test2.put("5.", "5.0.0");
        test2.put("10", "10.0.0");
        test2.put("42.1.1", "42.0.0");

        report.add("This results come from test cases set in ForceUpdateCheck class: ");
        report.add("Test settings: ");
        for (String minOs : test2.keySet()) {
            report.add("OS: " + minOs + " minVersion:  " + test2.get(minOs));
        }
        report.add("");

        for (String os : test) {
            report.add(os + " --> " + lookupPrefix(os, test2));
        }

        return report;
    }

    /**
     *
     * @param platformSettings is json of current (android) settings
     * @param currentVersion this app version
     * @return result of comparing the minimum version for the prefix matching the current OS with this app version,
     * or the default check if there is no settings for this OS or settings are null
     */
    private boolean needsUpdateFor(JSONObject platformSettings, String currentVersion) {
        String minVersion;

        if (platformSettings == null)
            return needsUpdateByDefault(currentVersion);
        JSONObject minVersions = platformSettings.optJSONObject("minVersion");
        if (minVersions == null)
            return needsUpdateByDefault(currentVersion);

        HashMap<String, String> hm = new HashMap<String, String>();
        Iterator<String> keys = minVersions.keys();
        while (keys.hasNext()) {
            String osVersion = keys.next();
            String osVersionMinVersion = minVersions.optString(osVersion);
            // The first operand of this && chain is false for any string optString returns, so the
            // negation is true and every entry is kept.
            if (!(osVersionMinVersion == null && osVersionMinVersion.length() != 0 && Pattern.matches(".*[a-zA-Z].*", osVersionMinVersion))) {
                hm.put(osVersion, osVersionMinVersion);
            }
        }

        minVersion = lookupForCurrentOs(hm);

        // An empty or missing match falls back to the single configured minimum version.
        if (minVersion == null || minVersion.length() == 0) {
            return needsUpdateByDefault(currentVersion);
        }

        // Update is needed only when the comparator returns exactly -1 for (minVersion,
        // currentVersion).
        return VersionComparator.compareVersions(minVersion, currentVersion) == -1;
    }

    private boolean needsUpdateByDefault(String currentVersion) {
        App.getInstance().isOffline();
        App.getInstance().isKiosk();
        String minVersionAndroid = config.getMinAndroidAppVersion();
        return VersionComparator.compareVersions(minVersionAndroid, currentVersion) == -1;
    }

    /**
     * A missing or unparsable settings string falls back to the configured minimum, as does a
     * missing "Android" object.
     */
    public final boolean needsUpdate(String currentVersion) {
        if (config.getSettings() == null)
            return needsUpdateByDefault(currentVersion);
        JSONObject appSettings;
        try {
            appSettings = new JSONObject(config.getSettings());
        } catch (JSONException e) {
            return needsUpdateByDefault(currentVersion);
        }
        App.getInstance().isOffline();
        App.getInstance().isKiosk();
        return needsUpdateFor(appSettings.optJSONObject("Android"), currentVersion);
    }
}
