/*
 * Represents video entries, resolving the source to a file under the base directory, and plays
 * them by offering a chooser for an ACTION_VIEW intent with a video MIME type. The autoPlay flag
 * comes from the five-argument constructor, which MediaIndex uses for the auto-play video types.
 */
package com.obnomex.p4p.c;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class VideoMedia extends Media {
	
	final MediaIndex owner;
	
	protected File file;
	private boolean autoPlay;
	
	protected VideoMedia(MediaIndex owner, JSONObject json, int index, int pageIndex) throws JSONException {
		// The plain video types default autoPlay to false.
		this(owner, json, index, pageIndex, false);
	}

	protected VideoMedia(MediaIndex owner, JSONObject json, int index, int pageIndex, boolean autoPlay) throws JSONException {
		super(owner, json, index, pageIndex);
		
		this.owner = owner;
		
		file = new File(owner.baseDir, this.mediaSource);
		
		this.autoPlay = autoPlay;
	}
	
	public final boolean play(Context context, CharSequence title) {
		try
		{
			Uri uri = null;
			
			// youtube_video uses the source string itself as the URI; other types use the local
			// file only if it exists.
			if (mediaType.equalsIgnoreCase("youtube_video"))
			{
				uri = Uri.parse(mediaSource);
			}
			else if (file.exists())
			{
				uri = Uri.parse("file://" + file.getAbsolutePath());
			}
			
			// When the file is missing uri stays null and the intent still goes out with only a
			// type.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, "video/*");
			context.startActivity(Intent.createChooser(intent, title));
			return true;
		}
		catch (Throwable th)
		{
			return false;
		}
	}
}
