/*
 * Holds the fields of an article_json entry and acts as an ArticleSource, whose id is the object
 * itself and whose template lookups read the nested content object.
 */
package com.obnomex.p4p.c;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonArticleMedia extends Media implements ArticleSource {	
	
	final MediaIndex owner;
	
	private int articleId;
	private int documentId;	
	
	private String headline;
	private String subHeadline;
	private String teaser;
	private String shortTitle;
	private String byline;
	private String kicker;
	private String lead;
	private String section;
	private String book;
	private String text;
	private String resort;
	private JSONObject content;
	
	protected JsonArticleMedia(MediaIndex owner, JSONObject json, int index, int pageIndex) throws JSONException {
		super(owner, json, index, pageIndex);
		
		this.owner = owner;
		
		if (!mediaType.equalsIgnoreCase("article_json")) {
			throw new JSONException("Bad media type!");
		}
		
		articleId = json.optInt("articleId", -1);
		documentId = json.optInt("documentId", -1);
		
		// optString with a null fallback leaves each of these fields null when its key is absent.
		headline = json.optString("hauptzeile", null);
		subHeadline = json.optString("unterzeile", null);
		teaser = json.optString("teaser", null);
		shortTitle = json.optString("kurztitel", null);
		byline = json.optString("autorzeile", null);
		kicker = json.optString("dachzeile", null);
		lead = json.optString("vorspann", null);
		section = json.optString("rubrik", null);
		book = json.optString("buch", null);
		text = json.optString("text", null);
		
		content = json.optJSONObject("content");
		
		// resort alone falls back to an empty string instead of null.
		resort = json.optString("resort", "");
		
		// without an id, derive one from the media index and the page index
		if (articleId == -1) {
			// Shift binds tighter than &, which binds tighter than |, so this is (index << 16) |
			// (pageIndex & 0xFFFF); e.g. index 2 on page 5 gives 131072 + 5 = 131077.
			articleId = index << 16 | pageIndex & 0xFFFF;
		}
		
	}
	
	@Override
	public final Object getId() {
		// Returning the instance makes this object itself the key in ArticleTemplate's render
		// cache.
		return this;
	}
	
	@Override
	public final String getValue(String jsonKey) {
		// Without a content object every key yields null.
		if (content != null) {
			return content.optString(jsonKey, null);
		}
		else {
			return null;
		}
	}
}
