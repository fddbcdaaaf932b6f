/*
 * Wraps a JSON object whose keys are one-based page numbers and whose values are arrays of media
 * entries, resolving media files against a base directory. getMediaForPage takes a zero-based
 * page, builds one Media subclass per entry chosen by its media_type, and caches the list per page
 * so later calls return the same list. parse builds an instance and returns null for malformed
 * JSON.
 */
package com.obnomex.p4p.c;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MediaIndex {

	public static Comparator<Media> COMPARATOR = new MediaComparator();
	
	protected JSONObject json;
	protected File baseDir;
	protected HashMap<Integer, List<Media>> mediaCache = new HashMap<Integer, List<Media>>();
		
	MediaIndex() {
	}
	
	public static MediaIndex parse(String json, File baseDir) {
		MediaIndex index = new MediaIndex();
		
		try {
			index.json = new JSONObject(json);
			index.baseDir = baseDir;
		} catch (JSONException e) {
			index = null;
		}
		
		return index;
	}
	
	public final File getBaseDir() {
		return baseDir;
	}
	
	public final List<Media> parseMedia(JSONArray pageJSON, int page) {
		try
		{
			// Entries with an unrecognised media_type are skipped, so the list can be shorter than
			// the array, while i passed to each constructor stays the entry's position in the
			// array.
			List<Media> list = new ArrayList<Media>(5);
			
			for (int i = 0; i < pageJSON.length(); i++)
			{
				JSONObject mediaJSON = pageJSON.getJSONObject(i);
				
				String type = mediaJSON.getString("media_type");
				
				if (type.equals("article_html"))
				{
					list.add(new HtmlArticleMedia(this, mediaJSON, i, page));
				}
				else if (type.equals("video_embedded") || type.equals("video") || type.equals("youtube_video"))
				{
					list.add(new VideoMedia(this, mediaJSON, i, page));
				}
				else if (type.equals("video_embedded_auto") || type.equals("video_auto"))
				{
					list.add(new VideoMedia(this, mediaJSON, i, page, true));
				}
				else if (type.equals("html5"))
				{
					list.add(new Html5Media(this, mediaJSON, i, page));
				}
				else if (type.equals("url") || type.equals("marketing_url"))
				{
					list.add(new UrlMedia(this, mediaJSON, i, page));
				}
				else if (type.equals("pdf_page"))
				{
					list.add(new PdfPageMedia(this, mediaJSON, i, page));
				}
				else if (type.equals("article_json"))
				{
					list.add(new JsonArticleMedia(this, mediaJSON, i, page));
				}
				else if (type.equals("black_box"))
				{
					list.add(new BlackBoxMedia(this, mediaJSON, i, page));
				}
				else if (type.equals("photo"))
				{
					list.add(new PhotoMedia(this, mediaJSON, i, page));
				}
				else if (type.equals("gallery"))
				{
					list.add(new GalleryMedia(this, mediaJSON, i, page));
				}
				else if (type.equals("gallery_embedded"))
				{
					list.add(new EmbeddedGalleryMedia(this, mediaJSON, i, page));
				}
			}
			
			return list;
		}
		catch (Throwable th)
		{
			return null;
		}
	}
	
	public final JSONArray getPageJson(int page) {
		try
		{
			// Page keys are one-based strings: page 0 reads key "1".
			JSONArray pageJSON = json.getJSONArray(Integer.toString(page + 1));
			
			return pageJSON;
		}
		catch (JSONException e)
		{
			// A missing page yields an empty array rather than null.
			return new JSONArray();
		}
	}
	
	public final List<Media> getMediaForPage(int page) {
		List<Media> mediaList = mediaCache.get(page);
		
		if (mediaList == null) {
			try {
				JSONArray pageJSON = json.getJSONArray(Integer.toString(page + 1));
				
				// An empty page returns null without being cached, so it is read again on each
				// call.
				if(pageJSON.length() == 0) {
					return null;	
				}else {
					mediaList = parseMedia(pageJSON, page);
					
					// A failed parse is not cached either and is retried on the next call.
					if (mediaList != null) {
						mediaCache.put(page, mediaList);
					}
				}
			} catch (JSONException e) {
				// A page key that is absent or not an array gives null.
				mediaList = null;
			}
		}
				
		return mediaList;
	}
}
