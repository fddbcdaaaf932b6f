/*
 * Turns a gallery entry's source names into files under the index's base directory, which getFiles
 * returns.
 */
package com.obnomex.p4p.c;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class GalleryMedia extends Media {
	
	final MediaIndex owner;
	
	protected File[] files;
	
	public GalleryMedia(MediaIndex owner, JSONObject json, int index, int pageIndex) throws JSONException {
		super(owner, json, index, pageIndex);
		
		this.owner = owner;
		
		// A source list wins over a single source; with neither, files stays null and getFiles
		// returns null.
		if (mediaSources != null) {
			files = new File[mediaSources.length];
			
			for (int i = 0; i < mediaSources.length; i++) {
				files[i] = new File(owner.baseDir, mediaSources[i]);
			}
		}
		else if (mediaSource != null) {
			files = new File[1];
			files[0] = new File(owner.baseDir, mediaSource);
		}
	}
	
	public final File[] getFiles() {
		return files;
	} 
}
