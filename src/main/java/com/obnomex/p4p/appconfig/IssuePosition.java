/*
 * Builds one issue position from a JSON object: positionId is required, absent numeric fields
 * become -1 and absent string fields become null.
 */
package com.obnomex.p4p.appconfig;

import org.json.JSONException;
import org.json.JSONObject;

public final class IssuePosition {
	protected int positionId;
	protected int issuePositionId;
	protected int pdfPlace;
	protected String linkText;
	protected String image;
	protected String url;
	protected String modified;

    public static IssuePosition parse(JSONObject o) throws JSONException {
        final IssuePosition result = new IssuePosition();
        // getInt throws JSONException when positionId is absent or not a number, which fails the
        // whole parse.
        result.positionId = o.getInt("positionId");
        result.issuePositionId = o.optInt("issuePositionId", -1);
        result.image = o.optString("image", null);
        result.modified = o.optString("modified", null);
        result.linkText = o.optString("linkText", null);
        result.pdfPlace = o.optInt("pdfPlace", -1);
        result.url = o.optString("url", null);
        return result;
    }
}
