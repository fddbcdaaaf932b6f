/*
 * Writes a wrapped JSONArray as a binary record: an int 1, then its JSON text.
 */
package com.obnomex.p4p.appconfig;

import java.io.DataOutput;
import java.io.IOException;

import org.json.JSONArray;

public final class JsonRecord implements BinaryWritable {
	private JSONArray json;

	public JsonRecord(JSONArray json) {
		this.json = json;
	}

	@Override
	public final void writeTo(DataOutput output) throws IOException {
		output.writeInt(1);
		// writeUTF throws UTFDataFormatException when the encoded text exceeds 65535 bytes.
		output.writeUTF(json.toString());
	}
}
