/*
 * Parses JSON array text into IssuePosition entries and keeps the text for getJson; writeTo writes
 * nothing.
 */
package com.obnomex.p4p.appconfig;

import java.io.DataOutput;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

public final class PositionList implements BinaryWritable {
	private String json;
	private Vector<IssuePosition> positions;

	public static PositionList parse(String json) throws JSONException {
		final PositionList result = new PositionList();
		// Null input acts as an empty array and the stored text becomes "[]", so getJson never
		// returns null; a non-object element throws JSONException.
		final JSONArray array = json == null ? new JSONArray() : new JSONArray(json);
		result.json = json == null ? array.toString() : json;
		result.positions = new Vector<IssuePosition>();
		for (int i = 0; i < array.length(); i++) {
			final IssuePosition item = IssuePosition.parse(array.getJSONObject(i));
			result.positions.add(item);
		}
        return result;
	}

	final String getJson() {
        return json;
    }

	@Override
	public final void writeTo(DataOutput output) {}
}
