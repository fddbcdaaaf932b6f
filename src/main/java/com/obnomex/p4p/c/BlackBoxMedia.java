/*
 * Represents a black_box media entry, adding only a typed reference to its MediaIndex.
 */
package com.obnomex.p4p.c;

import org.json.JSONException;
import org.json.JSONObject;

public final class BlackBoxMedia extends Media {
	
	final MediaIndex owner;
	
	protected BlackBoxMedia(MediaIndex owner, JSONObject json, int index, int pageIndex) throws JSONException {
		super(owner, json, index, pageIndex);
		
		this.owner = owner;
	}
}
