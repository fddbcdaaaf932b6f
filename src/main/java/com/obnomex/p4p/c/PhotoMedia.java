/*
 * Resolves a photo entry's source name to a file under the index's base directory, which getFile
 * returns.
 */
package com.obnomex.p4p.c;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class PhotoMedia extends Media {
	
	final MediaIndex owner;
	
	protected File file;
	
	protected PhotoMedia(MediaIndex owner, JSONObject json, int index, int pageIndex) throws JSONException {
		super(owner, json, index, pageIndex);
		
		this.owner = owner;
		
		file = new File(owner.baseDir, this.mediaSource);
	}
	
	public final File getFile() {
		return file;
	}
}
