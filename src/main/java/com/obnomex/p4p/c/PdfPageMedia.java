/*
 * Reads a pdf_page entry's optional one-based goToPage target and stores it zero-based.
 */
package com.obnomex.p4p.c;

import org.json.JSONException;
import org.json.JSONObject;

public final class PdfPageMedia extends Media {
	
	final MediaIndex owner;
	
	private int targetPage=0;	
	
	protected PdfPageMedia(MediaIndex owner, JSONObject json, int index, int pageIndex) throws JSONException {
		super(owner, json, index, pageIndex);
		
		this.owner = owner;
		
		if(json.has("goToPage")) 
			targetPage = json.getInt("goToPage"); 
		
		// Values of 0 or below are kept as they are, e.g. goToPage 3 gives 2 but 0 stays 0.
		if (targetPage > 0)
			targetPage = targetPage - 1;
	}
	
	public final int getTargetPage() {
		return targetPage;
	}
}
