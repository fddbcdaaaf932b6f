/*
 * Keeps a process-wide store, set up by init, that loads a document's media index and caches a
 * placeholder bitmap and icons keyed by media type. getInstance returns null until init runs.
 */
package com.obnomex.p4p.c;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obnomex.p4p.App;
import com.obnomex.util.SizeFormatter;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;

public final class MediaStore {

	private static MediaStore instance = null;
	
	public static MediaStore getInstance() {
		return instance;
	}
	
	public static void init(File baseDir) {
		instance = new MediaStore();
		instance.baseDir = baseDir;
		// The icon folder is "icons" inside baseDir's parent, next to baseDir.
		instance.iconDir = new File(instance.baseDir.getParentFile(), "icons");
	}

	public static MediaIndex loadMediaIndex(File docLocation)	{
		try {
			File file = new File(docLocation, "media.json");
			
			String json = SizeFormatter.readText(file);
			
			// A null read is parsed as an empty JSON object. Any exception while reading or
			// parsing returns null.
			if (json == null) {
				json = "{}";
			}
			
			return MediaIndex.parse(json, docLocation);
		}
		catch (Throwable th) {
			return null;
		}
	}
	
	private File baseDir;
	private File iconDir;
	private Bitmap placeholderBitmap;
	private HashMap<String, Icon> standardIcons = null;
	private HashMap<String, Icon> retinaIcons = null;
	
	public final Bitmap getBitmap(int resourceId) {
		// Only the first decoded bitmap is kept, so later calls get it back whatever resourceId
		// they pass.
		if (placeholderBitmap == null) {
			placeholderBitmap = BitmapFactory.decodeResource(App.getInstance().getResources(), resourceId);
		}
		
		return placeholderBitmap;
	}
	
	public final Icon getIcon(String mediaType, boolean isRetina) {
		try	{
			// Icons load once from icons.json and are split by resolution. A later entry with the
			// same media type replaces an earlier one, and any failure returns null.
			if (standardIcons == null || retinaIcons == null) {
				standardIcons = new HashMap<String, Icon>();
				retinaIcons = new HashMap<String, Icon>();
				
				String json = SizeFormatter.readText(new File(iconDir, "icons.json"));
				
				JSONArray array = new JSONArray(json);
				
				for (int i = 0; i < array.length(); i++) {
					Icon icon = new Icon(array.getJSONObject(i), iconDir);
					
					if (icon.getResolution() == IconResolution.RETINA) {
						retinaIcons.put(icon.getMediaType(), icon);						
					} else {
						standardIcons.put(icon.getMediaType(), icon);
					}
				}
			}
			
			return isRetina ? retinaIcons.get(mediaType) : standardIcons.get(mediaType);
		}
		catch (Throwable th) {
			return null;
		}
	}
	
	public final File getIconDir()
	{
		return iconDir;
	}
}
