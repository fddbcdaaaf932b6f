/*
 * Opens a url or marketing_url entry's source in whatever activity handles an ACTION_VIEW intent.
 */
package com.obnomex.p4p.c;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public final class UrlMedia extends Media {
	
	final MediaIndex owner;
	
	protected UrlMedia(MediaIndex owner, JSONObject json, int index, int pageIndex) throws JSONException {
		super(owner, json, index, pageIndex);
		
		this.owner = owner;
	}
	
	public final boolean open(Context context) {
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(mediaSource));
			context.startActivity(intent);
		}
		catch (Throwable th)
		{
			try
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://" + mediaSource));
				context.startActivity(intent);
			}
			catch (Throwable th2)
			{
				return false;
			}
		}
		
		return true;
	}
}
