/*
 * Wraps a group's properties JSON object and reads typed settings from it, each with its own
 * default. Only the print subscription ids are extracted up front, in fromJson. Every other getter
 * reads the wrapped object on each call, and toJsonString returns it for serialization.
 */
package com.obnomex.p4p.appconfig;

import com.obnomex.p4p.Session;

import org.json.JSONObject;

public final class GroupProperties {

    private JSONObject json;

    private String[] printAboIds;

    public static GroupProperties fromJson(JSONObject json) {
        final GroupProperties out = new GroupProperties();
        out.json = json;

        try {
            String ids;
            // A "printAboMultipleId" key takes precedence over "printAboId". Its value is split on
            // semicolons, so "a;b" gives two ids, and an empty value gives an empty array.
            if (json.has("printAboMultipleId")) {
                ids = json.getString("printAboMultipleId");
                if (ids.length() > 0)
                    out.printAboIds = ids.split(";");
                else
                    out.printAboIds = new String[0];
            } else {
                // getString throws when "printAboId" is missing as well; the catch then leaves an
                // empty array.
                ids = json.getString("printAboId");
                if (ids.length() > 0) {
                    out.printAboIds = new String[1];
                    out.printAboIds[0] = ids;
                } else
                    out.printAboIds = new String[0];

            }
        } catch (Exception e) {
            out.printAboIds = new String[0];
        }
        return out;
    }

    public final String getInfoText() {
        return json.optString("infoText");
    }

    public final boolean getBoolean(final String name, final boolean fbValue) {
        // Absent keys read as fbValue.
        return json.optBoolean(name, fbValue);
    }

    public final String getPrintCountry() {
        // A missing key and an empty value both fall back to the session string, which itself
        // defaults to "de".
        String out = json.optString("printAboCountry", Session.getInstance()
                .getString(1, "de"));
        if (out.length() == 0)
            out = Session.getInstance().getString(1, "de");
        return out;
    }

    public final boolean isPdfLandscapeZoom50() {
        return json.optBoolean("pdfLandscape50zoom", false);
    }

    public final boolean isPdfPortraitZoom50() {
        // Unlike the other flags, this one defaults to true.
        return json.optBoolean("pdfPortrait50zoom", true);
    }

    public final boolean isSendPageViaEmail() {
        return json.optBoolean("sendPageViaEmail", false);
    }

    public final int getReviewPages() {
        return json.optInt("pagesreview", 0);
    }

    public final boolean isPageByPageDownload() {
        return json.optBoolean("pageByPageDownload", false);
    }

    public final int getProbeDays() {
        return json.optInt("probeaboDays", 0);
    }

    public final String getBookmarksPrefix() {
        return json.optString("bookmarksPrefix", "");
    }

    public final int getAutoDownloadCount() {
        return json.optInt("autoDownloadCount", 0);
    }

    public final boolean hasDemo() {
        return json.optBoolean("demo", false);
    }

    public final String[] getPrintAboIds() {
        return printAboIds;
    }

    public final String toJsonString() {
        return json.toString();
    }
}
