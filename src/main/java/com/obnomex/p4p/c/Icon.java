/*
 * Parses an icon descriptor from JSON (media type, resolution, position and image file) and draws
 * the image onto a canvas within given bounds. The bitmap is decoded on the first draw call and
 * kept for later calls. draw returns false when there is no file or decoding yields no bitmap.
 */
package com.obnomex.p4p.c;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class Icon {

	private File file;
	private String mediaType;
	private int resolution;
	private int position;
	private Bitmap bitmap;
	
	public Icon(JSONObject json, File baseDir) throws JSONException {
		mediaType = json.getString("media_type");
		
		// Only "Retina", in any case, selects RETINA; a missing or other value gives STANDARD.
		String resolutionString = json.has("resolution") ? json.getString("resolution") : "Standard";
		
		if ("Retina".equalsIgnoreCase(resolutionString)) {
			resolution = IconResolution.RETINA;
		} else {
			resolution = IconResolution.STANDARD;
		}
		
		String positionString = json.has("position") ? json.getString("position") : "center";
		
		// Position names match case-sensitively; an unrecognised value leaves position at its
		// default of 0.
		if (positionString.equals("center")) {
			position = IconPosition.CENTER;
		} else if (positionString.equals("top-left")) {
			position = IconPosition.TOP_LEFT;
		} else if (positionString.equals("top-right")) {
			position = IconPosition.TOP_RIGHT;
		} else if (positionString.equals("bottom-left")) {
			position = IconPosition.BOTTOM_LEFT;
		} else if (positionString.equals("bottom-right")) {
			position = IconPosition.BOTTOM_RIGHT;
		}
		
		String iconString = json.has("icon") ? json.getString("icon") : null;
		
		// Without an icon key file stays null and every draw call returns false.
		this.file = iconString == null ? null : new File(baseDir, iconString);
	}
	
	public final int getResolution() {
		return resolution;
	}
	
	public final boolean draw(Canvas canvas, RectF bounds) {
		if (bitmap == null && file != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Declares the image's source density, retina images at twice that of standard ones,
			// so the decoder scales them to match.
			options.inDensity = (resolution == IconResolution.STANDARD) ? 132 : 264;
			bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		}
		
		if (bitmap == null) {
			return false;
		}
		
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		
		switch (position) {
		case IconPosition.CENTER:
			// Centres by offsetting half the bitmap size from the bounds' midpoint; w / 2 is
			// integer division, e.g. left 0, width 100 and w 41 give x = 50 - 20 = 30.
			canvas.drawBitmap(bitmap, bounds.left + bounds.width() / 2 - w / 2, bounds.top + bounds.height() / 2 - h / 2, null);
			break;
			
		case IconPosition.TOP_LEFT:
			canvas.drawBitmap(bitmap, bounds.left, bounds.top, null);
			break;
		
		case IconPosition.TOP_RIGHT:
			// Right-aligned cases put the bitmap's right edge on the bounds' right edge; bottom
			// cases do the same for the bottom edge.
			canvas.drawBitmap(bitmap, bounds.left + bounds.width() - w, bounds.top, null);
			break;
		
		case IconPosition.BOTTOM_LEFT:
			canvas.drawBitmap(bitmap, bounds.left, bounds.top + bounds.height() - h, null);
			break;
			
		case IconPosition.BOTTOM_RIGHT:
			canvas.drawBitmap(bitmap, bounds.left + bounds.width() - w, bounds.top + bounds.height() - h, null);
			break;
		}
		
		// Returns true once a bitmap exists, even when position matched no case and nothing was
		// drawn.
		return true;
	}
	
	public final String getMediaType() {
		return mediaType;
	}
}
