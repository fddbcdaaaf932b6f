/*
 * Holds one media item read from a JSON record and maps its coordinates onto a page of a given
 * size. computeRect and offsetRect return shared rectangles that are overwritten on each call.
 */
package com.obnomex.p4p.c;

import android.graphics.Rect;
import android.graphics.RectF;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Media {

	final MediaIndex owner;
	protected JSONObject json;
	
	protected String mediaType;
	protected int width;
	protected int height;
	protected int x;
	protected int y;
	protected int page;
	protected String mediaSource;
	protected String[] mediaSources;
	
	protected RectF bounds = new RectF();
	protected RectF localRect = new RectF();
	
	protected int index = 0;
	protected int pageIndex;
	
	public Media(MediaIndex owner, JSONObject json, int index, int pageIndex) throws JSONException {
		this.owner = owner;
		
		this.json = json;
		
		// Each getter throws JSONException for a missing key, so a record needs all six keys.
		mediaType = json.getString("media_type");
		width = json.getInt("width");
		height = json.getInt("height");
		x = json.getInt("x");
		y = json.getInt("y");
		page = json.getInt("page");
		this.index = index;
		this.pageIndex = pageIndex;
		
		// A failed array read is swallowed, leaving mediaSources null or partly filled. The
		// getString call is outside the try, so its exception reaches the caller.
		if (json.has("media_source")) {
			try	{
				JSONArray sources = json.getJSONArray("media_source");
				
				mediaSources = new String[sources.length()];
				
				for (int i = 0; i < sources.length(); i++) {
					mediaSources[i] = sources.getString(i);
				}
			}
			catch (Throwable th) {
				
			}
			
			mediaSource = json.getString("media_source");					
		}
	}
		
	public final RectF computeRect(float pageWidth, float pageHeight) {
		// The scale is the larger of pageHeight/1024 and pageWidth/768. For a 1536 by 2048 page
		// both give 2, so x = 10 maps to 20.
		float scaleFactor = 1.0f / java.lang.Math.min(1024.0f / pageHeight, 768.0f / pageWidth);
		
		bounds.set(x * scaleFactor, y * scaleFactor, x * scaleFactor + width * scaleFactor, y * scaleFactor + height * scaleFactor);
		
		return bounds;
	}
	
	public final RectF offsetRect(RectF rect, Rect bounds) {
		localRect.set(rect);
		
		localRect.offset(-bounds.left, -bounds.top);
		
		return localRect; 
	}
	
	public final String getMediaType() {
		return mediaType;
	}
	
	public final RectF getBounds() {
		return bounds; 
	}
	
	public final int getPage() {
		return page;
	}
	
	public final int getIndex() {
		return index;
	}
	
	final public int getPageIndex() {
		return pageIndex;
	}
}
