/*
 * Locates the index.html of an unpacked HTML5 package named by an html5 media entry.
 */
package com.obnomex.p4p.c;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class Html5Media extends Media {
	
	final MediaIndex owner;
	
	protected File indexFile;
	
	protected Html5Media(MediaIndex owner, JSONObject json, int index, int pageIndex) throws JSONException {
		super(owner, json, index, pageIndex);
		
		this.owner = owner;
		
		// Each dot in the source name becomes an underscore to name the directory, e.g.
		// "intro.zip" gives baseDir/intro_zip/index.html.
		File htmlDir = new File(owner.baseDir, this.mediaSource.replace('.', '_'));
		indexFile = new File(htmlDir, "index.html");
	}
	
	public final File getIndexFile() {
		return indexFile;
	}
}
