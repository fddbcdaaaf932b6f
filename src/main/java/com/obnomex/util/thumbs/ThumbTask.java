/*
 * Fetches one bitmap for a Thumb entry, either from its cache file or over HTTP, and hands the
 * entry to a ThumbFilter. Each task runs twice. On the first run, process does the work, with
 * state choosing load, download or forced update. It then ends with fail or finish, which post the
 * same object through cache.runOnUiThread. On the second run pending is already cleared, and the
 * listener's accept is called only when errorCode is not negative. Downloads are size-capped, then
 * decoded and shrunk to the manager's per-thumb byte limit. They are saved with entry.save and
 * added to the manager's RAM usage.
 */
package com.obnomex.util.thumbs;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Point;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

final class ThumbTask implements Runnable {

	/**
	 * Held weakly so the task does not keep the listener reachable; if it has been collected, the
	 * result is dropped.
	 */
	WeakReference<ThumbFilter> listener;
	
	/**
	 * Both constructors set these to 0, 1 and 2, the same literals the switch in process matches
	 * on.
	 */
	final int OP_DOWNLOAD, OP_LOAD, OP_UPDATE;
	/**
	 * errorCode is 0 on success. Negative values: -1 no network, -2 IO failure after at least 5 s,
	 * -3 decode error, -4 size limit, -5 malformed URL, -100 any other failure.
	 */
	int	errorCode, state;		// OP_*
	/**
	 * True until the first run, which separates the work pass from the delivery pass.
	 */
	boolean	pending;
	final ThumbsManager cache;
	Thumb entry;
	String tag;

	
	// loads the thumb from its file, or downloads it again when forceUpdate is set
	public ThumbTask(final ThumbsManager f, final Thumb e, boolean forceUpdate, ThumbFilter l) {
		OP_DOWNLOAD = 0;
		OP_LOAD = 1;
		OP_UPDATE = 2;
		errorCode = 0;
		state = 0;
		pending = true;
		cache = f;
		if (forceUpdate) {
			state = OP_UPDATE;
		} else {
			state = OP_LOAD;
		}
		entry = e;
		listener = new WeakReference<ThumbFilter>(l);
	}

	
	/**
	 * Creates a background OP_DOWNLOAD task for the given entry.
	 * 
	 * @param f the thumbs manager
	 * @param e the entry whose thumb is downloaded and decoded
	 * @param l the listener
	 */
	public ThumbTask(final ThumbsManager f, final Thumb e, ThumbFilter l) {
		OP_DOWNLOAD = 0;
		OP_LOAD = 1;
		OP_UPDATE = 2;
		errorCode = 0;
		state = 0;
		pending = true;
		cache = f;
		state = OP_DOWNLOAD;
		entry = e;
		tag = e.getTag();
		listener = new WeakReference<ThumbFilter>(l);
	}
	

	/**
	 * fail and finish both post this object back for its second run, and that run checks the
	 * errorCode set here.
	 */
	private void fail(int error){
		errorCode = error;
		cache.runOnUiThread(this);
	}

	private void finish(){
		errorCode = 0;
		cache.runOnUiThread(this);
	}

	
	private void process(){
		switch(state){

		case 0: // OP_DOWNLOAD
			if (ThumbsManager.debugLog) {
				Log.i("Thumbs", "ThumbTask(" + entry.hashCode() + ").doInBackground > OP_DOWNLOAD");
			}

			// free room for 10 thumbs if less than one thumb fits
			if (cache.maxRamBytes - cache.ramUsedBytes < cache.thumbLimitBytes) {
				cache.ensureFreeRam2(cache.thumbLimitBytes * 10);
			}
			
			byte[] data = download();
			if (data != null) {
				Bitmap bmp = null;
				try {
					Options opts = new Options();
					opts.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray(data, 0, data.length, opts);
					// Estimates the decoded size from the bounds alone, at 4 bytes per pixel. With
					// a limit of 1,000,000 bytes, a 1000x1000 image gives 4,000,000 > 3,000,000.
					// It is therefore decoded at half width and height, 500x500, which is
					// 1,000,000 bytes and needs no further scaling.
					if (opts.outWidth * opts.outHeight * 4 > 3 * this.cache.thumbLimitBytes) {
						opts = new Options();
						opts.inSampleSize = 2;
						bmp = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
					} else {
						bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
					}
					// If the array could not be decoded, bmp is null and this throws; the catch
					// below reports it as decode error -3.
					int w = bmp.getWidth();
					int h = bmp.getHeight();
					if (w * h * 4 > cache.thumbLimitBytes) {
						Point size = ThumbsManager.scaledSize(w, h, 4, cache.thumbLimitBytes);
						Bitmap sline = Bitmap.createScaledBitmap(bmp, size.x, size.y, true);
						bmp.recycle();
						bmp = null;
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// Re-encoding replaces data, so the file saved below matches the scaled
						// bitmap instead of the larger original.
						sline.compress(CompressFormat.JPEG, 100, baos);
						bmp = sline;
						data = baos.toByteArray();
						System.gc();
						Log.i("Thumbs", "ThumbBitmap(" + entry.hashCode() + ")[" + w + "x" + h + "] scaled to [" + size.x + "x" + size.y + "]");
					}
				} catch (Exception e) {
					if (ThumbsManager.debugLog) {
						Log.e("Thumbs", "ThumbTask(" + entry.hashCode() + ").doInBackground > OP_DOWNLOAD " + "DECODE_ERROR", e);
					}
					fail(-3); // decode error
					return;
				}
				// finish is posted only when save succeeds, and only after RAM usage and recency
				// are updated.
				final File backFile = cache.createCacheFile(entry.getUrl());
				if (entry.save(backFile, data, bmp, tag)) {
					cache.addRamUsage(entry.getMemorySize());
					cache.markRecentlyUsed(entry);
					finish(); // do it last
				}
			} else {
				fail(errorCode);
			}
			break;

			
		case 1: // OP_LOAD
			// The bitmap is loaded from file
			if (ThumbsManager.debugLog) {
				Log.i("Thumbs", "ThumbTask(" + entry.hashCode() + ").doInBackground > OP_LOAD: " + entry.getTag());
			}
			
			try {
				// Frees RAM for the entry's stored size before its bitmap is loaded.
				cache.ensureFreeRam2(entry.getSizeBytes2());
				entry.loadBitmap();
				final Bitmap bmp = entry.getBitmap2();
				if (entry.setBitmap(bmp)) {
					cache.addRamUsage(entry.getMemorySize());
					finish(); // do it last
				}
			} catch (Throwable t) {
				if (ThumbsManager.debugLog) {
					Log.e("Thumbs", "ThumbTask(" + entry.hashCode() + ").doInBackground > OP_LOAD error: " + entry.getTag(), t);
				}
			  	// Any Throwable in the load steps above, not only a bad file, switches to the
			  	// download path within this same call.
			  	File backFile = entry.getFile();
			  	if (backFile != null) {
			  		backFile.delete(); // drop the cached file and download again
			  	}
			  	state = OP_DOWNLOAD;
			  	process();
			}
			
			break;

			
		case 2: // OP_UPDATE
			// The bitmap is loaded from network
			if (ThumbsManager.debugLog) {
				Log.i("Thumbs", "ThumbTask(" + entry.hashCode() + ").doInBackground > OP_UPDATE");
			}
			
			// Unlike the download path, this decodes at full size with no size checks and saves
			// over the entry's existing file.
			final byte[] data2 = download();
			if (data2 != null) {
				Bitmap bmp = null;
				try {
					bmp = BitmapFactory.decodeByteArray(data2, 0, data2.length);
				} catch (Exception e) {
					if (ThumbsManager.debugLog) {
						Log.e("Thumbs", "DECODE_ERROR", e);
					}
					fail(-3); // decode error
					return;
				}
				if (bmp == null) {
					fail(-3); // decode error
					return;
				}
				if (entry.save(entry.getFile(), data2, bmp, tag)) {
					cache.markRecentlyUsed(entry);
					cache.addRamUsage(entry.getMemorySize());
					cache.ensureFreeRam2(1);
					finish(); // do it last
				}
			} else {
				fail(errorCode);
			}
			break;
		}
	}

	
	private byte[] download(){
		long tStart = System.currentTimeMillis();
		InputStream is = null;
		HttpURLConnection conenction = null;
		try {
			// Reads in 50,000-byte chunks, buffering the whole response in memory.
			final byte[] buffer = new byte[50000];
			final ByteArrayOutputStream baos;
			int bytesRead;
			int bytesReadTotal = 0;
			final URL url = new URL(entry.getUrl());
			conenction = (HttpURLConnection) url.openConnection();
			conenction.setConnectTimeout(5000);
			conenction.setUseCaches(false);
			conenction.connect();
			baos = new ByteArrayOutputStream();
			is = conenction.getInputStream();
			bytesRead = is.read(buffer);
			while(bytesRead>0){
				// With diskCheckBytes at 100,000, two full chunks total exactly 100,000 and pass;
				// any further data fails with -4 before it is buffered.
				if( bytesReadTotal+bytesRead > cache.diskCheckBytes ){
					errorCode = -4; // download exceeds the size limit
					return null;
				}
				baos.write(buffer, 0, bytesRead);
				bytesReadTotal += bytesRead;
				bytesRead = is.read(buffer);
			}
			try{ Thread.sleep(5); } catch (Exception e) {}
			byte[] data = baos.toByteArray();
			System.gc();
			return data;
		}catch(MalformedURLException e){
			errorCode = -5; // malformed URL
			if(ThumbsManager.debugLog) e.printStackTrace();
			return null;
		}catch(IOException e){
			if(ThumbsManager.debugLog) e.printStackTrace();
			// Connectivity is checked only after a failure, to choose the error code.
			final boolean hasNetwork = cache.isNetworkAvailable();
			if(hasNetwork){
				// failures after at least 5 seconds get their own code
				if(System.currentTimeMillis()-tStart >= 5000){
					errorCode = -2;
				}else{
					errorCode = -100;
				}
			}else{
				errorCode = -1; // no network
			}
			return null;
		}catch(Throwable t){
			errorCode = -100;
			if(ThumbsManager.debugLog) t.printStackTrace();
			return null;
		}finally{
			// If the stream never opened, is is null, and the resulting NullPointerException is
			// swallowed here.
			try{ is.close(); }catch(Exception e){}
		}
	}

	
	@Override
	public final void run(){
		// Work pass. An exception escaping process is only logged, and only in debug mode.
		if(pending){
			pending = false;
			try {
				process();
			} catch (Throwable e) {
				if (ThumbsManager.debugLog) {
					Log.e("Thumbs", "ThumbTask(" + entry.hashCode() + ").doInBackground Error", e);
				}
			}
		}else{
			// Delivery pass, posted by fail or finish.
			if(errorCode<0) {
				if (ThumbsManager.debugLog) {
					Log.e("Thumbs", "ThumbTask(" + entry.hashCode() + ") >> fireError( " + errorCode + " ) for url="+entry.getUrl() + "; tag=" + tag);
				}
				// errors are not passed on to the listener
				if (listener.get() != null) listener.get();
			}else{
				// accept is still called when the entry's bitmap is null; that case is only
				// logged.
				if (ThumbsManager.debugLog && entry.getBitmap2() == null) Log.e("Thumbs", "ThumbTask(" + entry.hashCode() + ").mListener.thumbAvailable( NULL bitmap )");
				if (listener.get() != null) listener.get().accept(entry);
			}
		}
	}

}
