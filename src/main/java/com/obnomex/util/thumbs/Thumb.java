/*
 * Represents one cached thumbnail: its source url, a tag string, pixel size, the cache file that
 * holds it and, when loaded, the decoded bitmap. A thumb is either built from an existing cache
 * file, whose header is read at once, or created for a url and later given a bitmap and written by
 * save. The file stores the url and tag, width, height, the image byte count and the image bytes;
 * loadBitmap skips the header and decodes the image bytes on demand. Identity rests on the url and
 * its hash code, and a pending load future lets setBitmap drop results from a cancelled task.
 */
package com.obnomex.util.thumbs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Future;

public final class Thumb {

	private static final boolean debug = ThumbsManager.debugLog;
	
	/** Associated tag String for this thumb */
	private String tag;
	/** Associated original image's URL for this thumb */
	private String url;
	/**
	 * Equals url.hashCode(), which is also the hex prefix of the cache file name.
	 */
	private int hash;
	private Bitmap bitmap;
	/** Size of the decoded bitmap in bytes */
	private int sizeBytes;
	private int width;
	private int height;
	private File file;
	private Future<?> loadTask;
	
	Thumb(File aFile) throws IOException {
		// called when scanning the thumbs directory; the file name holds the url's hash in hex:
		file=aFile;
		String j = file.getName();
		// Names are the hex hash, optionally followed by '_' and a number, so only the part before
		// the last underscore is kept; a name that starts with '_' is parsed whole.
		int i = j.lastIndexOf('_');		
		if (i <= 0) {
			i = j.length();
		}
		j = j.substring(0, i);
		hash=0;
		// Parsing as a long lets the eight-digit hex of a negative hash parse, and the compound
		// assignment narrows it back to int: "ffffffff" gives 4294967295 and then -1.
		hash |= Long.parseLong(j, 16);
		
		FileInputStream input = new FileInputStream(file);
		DataInputStream data = new DataInputStream(input);
		url = data.readUTF();
		tag = data.readUTF();
		width = data.readInt();
		height = data.readInt();
		// Memory size is estimated from the header at four bytes per pixel before any bitmap is
		// decoded.
		sizeBytes = width * height * 4;
		data.close();
		// A file whose stored url does not hash to its name is rejected; the manager's directory
		// scan catches this and deletes the file.
		if (url.hashCode() != hash) {
			throw new IOException("File "+aFile.getName()+" corrupted!");
		}
	}
	
	Thumb(final String urlStr, final String tagStr) {
		url = urlStr;
		hash = hashKey(urlStr);
		tag = tagStr;
	}
	
	static int hashKey(final String url) {
		return url.hashCode();
	}
	
	/**
	 * <code>Thumb</code> keeps thumb's original url
	 */
	final String getUrl() {
		return url;
	}
	
	final synchronized void setLoadTask(final Future<?> loadTask) {
		// Set right after submission so that a later setBitmap can see whether the task was
		// cancelled.
		this.loadTask = loadTask;
	}
	
	
	/**
	 * 
	 * @param aBitmap
	 * @return false, if the load task was cancelled and the bitmap was not assigned
	 */
	final synchronized boolean setBitmap(final Bitmap aBitmap) {
		boolean r=true;
		// A result that arrives after its task was cancelled is dropped and the previous bitmap is
		// kept; otherwise the pending task is cleared.
		if (loadTask!=null && loadTask.isCancelled()) {
			r=false;
		} else {
			loadTask=null;
			bitmap = aBitmap;
			if (debug) Log.i("Thumbs", "Thumb("+this.hashCode()+").setup:"+
					(bitmap==null ? "null" : "Bmp["+this.bitmap.getWidth()+"x"+bitmap.getHeight()+"]"));
			width = aBitmap.getWidth();
			height = aBitmap.getHeight();
			sizeBytes = width * height * 4;
		}
		return r;
	}
	
	final boolean save(final File fileOut, final byte[] imageBytes, final Bitmap aBitmap, final String aTag) {
		boolean r=true;
		
		if (setBitmap(aBitmap)==false) {
			r=false;
		} else {
			file = fileOut;
			tag = aTag;
			
			// The estimate only asks the manager for room; if room is refused, nothing is written,
			// but the thumb keeps its bitmap and save still returns true.
			final int estimatedFileSize =   
				url.length()*2 + 
				tag.length()*2 + 
				4 + 4 + 4 + //width, height, jpgSize
				imageBytes.length; 
			if (ThumbsManager.getInstance().ensureDiskSpace(estimatedFileSize)) {			
				FileOutputStream output = null;
				try {
					output = new FileOutputStream(fileOut);
					final DataOutputStream data = new DataOutputStream(output);
					data.writeUTF(url);
					data.writeUTF(tag);
					data.writeInt(width);
					data.writeInt(height);
					data.writeInt(imageBytes.length);
					data.write(imageBytes);				
				}
				catch (Exception ex) {
					// a failed write is ignored
				}
				finally {
					try {
						output.close();
					} catch (Exception e) { }
				}
			}
		}
		return r;
	}
	
	public final boolean matchesTag(final String otherTag) {
		return tag.equals(otherTag);
	}
	
	/**
	 * <br><b>May be null</b>
	 */
	public final synchronized Bitmap getBitmap2() {
		// A recycled bitmap raises an error instead of being returned.
		if (bitmap!=null && bitmap.isRecycled()) {
			throw new IllegalStateException("getBitmap(RECYCLED)");
		}		
		return bitmap;
	}
	
	public final synchronized String getTag() {
		return tag;
	}
	
	final File getFile() {
		return file;
	}
	
	public final synchronized int getMemorySize() {
		// Measured from the live bitmap, so this is zero once the bitmap is freed, unlike
		// sizeBytes.
		return (bitmap==null ? 0 : (bitmap.getWidth()*bitmap.getHeight()*4));
	}
	
	public final int hashCode() {
		return hash;
	}
	
	public final boolean equals(Object other) {
		boolean r=false;
		try {
			// For a null or non-Thumb argument the cast or field access throws, and the catch
			// turns that into false.
			final Thumb t = (Thumb)other;
			if (t.hash == hash) {
				r = url.equals(t.url);
			}
		} catch (Throwable t) {
			r=false;
		}
		return r;
	}
	
	final int getSizeBytes2() {
		return sizeBytes;
	}
	
	/** 
	 * Loads bitmap from fs
	 * @throws IOException thrown, if thumbnail file not exists yet, e.g. on sdcard has been removed!
	 */
	final synchronized void loadBitmap() throws IOException {
		if (bitmap == null) {
			// Decodes only when no bitmap is held; if the file is missing, FileNotFoundException
			// reaches the caller.
			final FileInputStream input = new FileInputStream(file);
			final DataInputStream data = new DataInputStream(input);
			// skip url, tag, width and height
			data.readUTF();
			data.readUTF();
			data.readInt();	
			data.readInt();
			final int jpegSize = data.readInt();			
			final byte[] mJpegPic = new byte[jpegSize];
			data.readFully(mJpegPic);
			data.close();
			// decodeByteArray returns null for undecodable bytes, which leaves the bitmap null.
			bitmap = BitmapFactory.decodeByteArray(mJpegPic, 0, mJpegPic.length);
			if (debug && bitmap==null) {
				Log.e("Thumbs", "Thumb.loadBitmap->null - not decoded from file!");
			}
			System.gc();
			
			if (debug) Log.i("Thumbs", "Thumb("+this.hashCode()+").loadBitmap:"+
					(bitmap==null ? "null" : "Bmp["+this.bitmap.getWidth()+"x"+bitmap.getHeight()+"]"));
		}
	}
	
	private synchronized int recycleBitmap(final boolean forget) {
		int releasedMem=0;		
		if (this.bitmap!=null) {
			if (debug) Log.i("Thumbs", "Thumb("+this.hashCode()+").releaseBitmap:"+
					(bitmap==null ? "null" : "Bmp["+this.bitmap.getWidth()+"x"+bitmap.getHeight()+"]"));
			if (debug && sizeBytes==0) Log.e("Thumbs", "mSizeBytes == 0 !!!!!!!");
			this.bitmap = null;
			// Frees by dropping the reference and reports sizeBytes as released, which is zero if
			// no size was ever set.
			releasedMem = this.sizeBytes;
		}
		return releasedMem;
	}
	
	public final synchronized int freeBitmap() {
		// Returns the bytes released, zero when no bitmap was held; the manager subtracts this
		// from its RAM count.
		return recycleBitmap(false);
	}
}
