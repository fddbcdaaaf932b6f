package com.obnomex.p4p.c;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HtmlArticleMedia extends Media {
	
	final MediaIndex owner;
	
	protected File file;
	protected File bigFile;
	protected File smallFile;
	
	protected String url;
	protected String bigUrl;
	protected String smallUrl;
	
	protected HtmlArticleMedia(MediaIndex owner, JSONObject json, int index, int pageIndex) throws JSONException  {
		super(owner, json, index, pageIndex);
		
		this.owner = owner;
		
		// The check ignores case, so only article_html entries in any spelling of case get past
		// it.
		if (!mediaType.equalsIgnoreCase("article_html")) {
			throw new JSONException("Bad media type!");
		}
		
		// mediaSource must be a JSON array string of file names; otherwise JSONArray throws and
		// construction fails.
		JSONArray sources = new JSONArray(mediaSource);
		
		for (int i = 0; i < sources.length(); i++) {
			String src = sources.getString(i);
			
			// Matching is by substring with big tested first, so a name containing both words
			// counts as big; when two names fall in one group the later one wins.
			if (src.contains("big")) {
				bigFile = new File(owner.baseDir, src);
				bigUrl = "file://" + bigFile.getAbsolutePath();
			} else if (src.contains("small")) {
				smallFile = new File(owner.baseDir, src);
				smallUrl = "file://" + smallFile.getAbsolutePath();
			} else {
				file = new File(owner.baseDir, src);
				url = "file://" + file.getAbsolutePath();
			}
		}
	}
	
	/**
	 * Each getter returns null when no source name fell into its group.
	 */
	public final String getSmallUrl() {
		return smallUrl;
	}
	
	public final String getUrl() {
		return url;
	}
	
	public final String getBigUrl() {
		return bigUrl;
	}
}
