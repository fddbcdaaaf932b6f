package com.obnomex.util.thumbs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * <code>ThumbsManager</code> handles on-device thumbnail cache ...and thumbnail request results!
 * <br>
 * <br>
 * Usage concept:<br>
 * Clients request thumbnails by url; thumbs not yet loaded are loaded asynchronously<br>
 * Client access methods:<br> 
 * 1) {@link ThumbsManager#getInstance()}<br> 
 * 2) {@link ThumbsManager#getThumb2(String, String, ThumbFilter)}<br>
 * <br>
 * As soon as view(port) component decides to release a thumb's Bitmap (e.g. unbind(), detach(), recycle(), ...) <br>
 * clients must call {@link Thumb#freeBitmap()} to make sure UI works smoothly.<br>
 *
 */
public final class ThumbsManager {
	
	public static boolean debugLog = false;
	public static int maxRamKb = 15000;
	public static int maxDiskCacheKb = 100 * 1000; //~ 100 MByte
	public static int maxThumbKb = 1024; //max for one single thumbnail
	public static int thumbLimitKb = 700;
	/** Number of download threads */
	public static int maxWorkerThreads = 1;
	
	private static boolean noStorage = false;
	
	private static ThumbsManager instance = null;
	private static Random random = new Random();
	
	private Activity activity = null;
	
	private Context context;
	private ConnectivityManager connectivity;
	private Handler mainHandler;
	
	/** 
	 * ThumbsManager submits download jobs to this {@link ExecutorService}. */
	private ExecutorService executor;
	
	/**
	 * Thumb cache folder ".thumbs" inside the given cache directory
	 */
	private File thumbDir;
	
	/** Was thumbDir created? */
	private boolean dirReady = false;
	
	/** Present folder size in bytes */
	private long diskUsedBytes = 0;
	
	/** Present RAM usage of thumb bitmaps in bytes */
	int ramUsedBytes = 0;
	
	long maxRamBytes;
	private long maxDiskBytes;
	
	int thumbLimitBytes;
	int diskCheckBytes;
	
	/** 60% of maxDiskBytes */
	private long lowWaterBytes;  
	
	// Thumbs ordered from least to most recently used / Ensure synchronized access to objects (!) 
	private LinkedList<Thumb> lruThumbs = new LinkedList<Thumb>();
	
	// Cache files found on startup and not used since
	private HashSet<File> orphanFiles = new HashSet<File>(); 
	
	// All file-based items currently in cache	
	private HashMap<String, Thumb> thumbsByUrl = new HashMap<String, Thumb>();	
	
	
	private ThumbsManager() {
	}
	
	/**
	 * Accesses the <i>initial</i> ThumbsManager instance.
	 * 
	 * @throws IllegalStateException if not initialized
	 */
	public static ThumbsManager getInstance() {
		if (ThumbsManager.instance == null) {
			throw new IllegalStateException("ThumbsManager NOT initialized properly!");
		}
		return ThumbsManager.instance;
	}
	
	/**
	 * @return can be null, if the file could not be created!
	 */
	synchronized File createCacheFile(final String urlStr) {
		//create simple, unique, file
		File r=null;
		try {
			String n;
			if (dirReady==false) {
				dirReady=initDiskCache();
			}
			if (dirReady) { 
				// The name starts with the url hash in hex so the Thumb(File) constructor can
				// check it on the next scan.
				n = Integer.toHexString(Thumb.hashKey(urlStr));
				r = new File(thumbDir, n);
				// On a name clash a random suffix after '_' is tried until an unused name is
				// found.
				while (r.exists()) {
					r = new File(thumbDir, n + "_" + random.nextInt(1000));
				}			
				if (r.createNewFile()==false) {
					r=null;
				}
			}
		} catch (Throwable t) {
			r=null;
		}
		return r;
	}
	
	/**
	 * Size of w x h scaled down, keeping the aspect ratio, so that w*h*bytesPerPixel stays about
	 * at limitBytes.
	 */
	static Point scaledSize(int w, int h, int bytesPerPixel, int limitBytes) {
		double a = w, b = h, f1 = Math.sqrt(limitBytes * a / (bytesPerPixel * b));
		return new Point((int) Math.round(f1), (int) Math.round(f1 * b / a));
	}

	public static void init2(final Context context, final File activityCacheDir) {		
		final int maxRamKb = ThumbsManager.maxRamKb;
		final int maxDiskCacheKb = ThumbsManager.maxDiskCacheKb; 
		final int maxThumbKb = ThumbsManager.maxThumbKb; 
		final int maxWorkerThreads = ThumbsManager.maxWorkerThreads; 
		final int thumbLimitKb = ThumbsManager.thumbLimitKb; 

		// Tunables are copied above so changes during init do not mix values.
		if (context == null) {
			throw new IllegalArgumentException("ThumbsManager.init(...): context MAY NOT be null");
		}
		if (debugLog) {
			Log.i("Thumbs", "init(...)");
		}
		
		// ...release old mem
		if (instance != null) {
			if (debugLog) Log.i("Thumbs", "clear old instance");
			instance.executor.shutdown();
			instance = null;
			System.gc();
		}
		
		if (activityCacheDir==null) { 
			noStorage=true;
		} else {
			noStorage=false;
		}
		
		ThumbsManager groundControl = new ThumbsManager();
		groundControl.context = context;
		groundControl.connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		groundControl.mainHandler = new Handler(Looper.getMainLooper());
		
		//...setup disk cache params
		groundControl.thumbDir = (activityCacheDir==null ? null : new File(activityCacheDir, ".thumbs"));
		groundControl.maxRamBytes = maxRamKb * 1024;
		groundControl.maxDiskBytes = maxDiskCacheKb * 1024;
		groundControl.thumbLimitBytes = thumbLimitKb * 1024;
		groundControl.diskCheckBytes = maxThumbKb * 1024;
		// 60L forces long arithmetic so the product cannot overflow int.
		groundControl.lowWaterBytes = 60L * groundControl.maxDiskBytes / 100L;  // 60%
		
		// Create thumbnail's cache directory synchronously...
		groundControl.dirReady = groundControl.initDiskCache();
		// Start download thread pool:
		if (maxWorkerThreads == 1) {
			// Single download thread
			groundControl.executor = Executors.newSingleThreadExecutor();
		} else if (maxWorkerThreads > 1) {
			groundControl.executor = Executors.newFixedThreadPool(maxWorkerThreads);
		} else {
			throw new IllegalArgumentException("ThumbsManager.init(...): maxWorkerThreads must be >= 1");
		}
		ThumbsManager.instance = groundControl;
	}

	
	
	
	/**
	 * Marks the entry as most recently used and removes its file from the orphans.
	 */
	synchronized void markRecentlyUsed(final Thumb aThumb) {
		// Moving to the list tail keeps the head as the eviction candidate; remove relies on
		// url-based equals.
		thumbsByUrl.put(aThumb.getUrl(), aThumb);
		lruThumbs.remove(aThumb);
		lruThumbs.add(aThumb);
		orphanFiles.remove(aThumb.getFile());
	}
	
	/**
	 * @return true, if an active network connection is available
	 */
	final synchronized boolean isNetworkAvailable() {
		NetworkInfo activeInfo = connectivity.getActiveNetworkInfo();
		return activeInfo != null && activeInfo.isAvailable() && activeInfo.isConnected();
	}
	
	/** @return true if external storage is mounted with read/write access */
	private static boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * 
	 * @return true, if created/usable successfully
	 */
	private boolean initDiskCache() {

		boolean ready=false;
	
		// Runs only while not ready; a failure leaves dirReady false so createCacheFile retries
		// later.
		if (isExternalStorageMounted() && !dirReady) {
			try  {
				ready = thumbDir.exists() || thumbDir.mkdirs();
				if (ready) {
					this.diskUsedBytes = 0;
					
					final File[] dirFiles = thumbDir.listFiles();
					for (int j=0; j<dirFiles.length; j++) {
						this.diskUsedBytes += dirFiles[j].length();
						try {							
							// Every scanned file starts as an orphan until a request marks its
							// thumb as used.
							orphanFiles.add(dirFiles[j]);
							Thumb thumb = new Thumb(dirFiles[j]);
							thumbsByUrl.put(thumb.getUrl(), thumb);								
						} catch (Throwable t) {					
							if (debugLog) Log.e("Thumbs", "initFSerror", t);							
							// Unreadable or mismatching files are subtracted from the usage and
							// deleted.
							this.diskUsedBytes -= dirFiles[j].length();							
							dirFiles[j].delete();
						}
					}
				}
			} catch (Throwable sd) {				
				ready = false;
			}
		}
		return ready;
	}

	/**
	 * <br/>
	 * <b>Accesses</b> thumbnail by URI key @imageUrl for <i>this</i> view(port) 
	 * <ul>
	 * <li>May return existing THUMB from internal cache</li>
	 * <li>May schedule thumb(@imageUrl) download or load task.</li>
	 * </ul>
	 * @param imageUrl ({@link String}) non-null URL
	 * @param tagStr ({@link String}) nullable info string
	 * @param filter ({@link ThumbFilter}) nullable, passed to the scheduled task  
	 * @return thumbnail, its bitmap may still be loaded asynchronously
	 */
	public final synchronized Thumb getThumb2(final String imageUrl, String tagStr, final ThumbFilter filter) {
		
		if (debugLog) Log.i("Thumbs", "getThumb( url="+imageUrl+"; tag="+tagStr+" >>");
		
		// A null tag is stored as empty so matchesTag never compares against null.
		if (tagStr==null) { tagStr=""; }
		Thumb aThumb = thumbsByUrl.get(imageUrl);
		if (aThumb != null && aThumb.matchesTag(tagStr) && aThumb.getBitmap2() != null) {
			//> got thumb with correct data (tag) for imageUrl
			if (debugLog) Log.i("Thumbs", ">> got it loaded...");
			markRecentlyUsed(aThumb);
		} else if (aThumb==null) {
			if (debugLog) Log.i("Thumbs", ">> will download...");
			aThumb = new Thumb(imageUrl, tagStr);
			final ThumbTask task = new ThumbTask(this, aThumb, filter);
			aThumb.setLoadTask(executor.submit(task));	
		} else {
			// > new/updated tag => run thumb ...refresh task:			
			final boolean needsUpdate = !aThumb.matchesTag(tagStr);
			if (debugLog) Log.i("Thumbs", ">> will load, update="+needsUpdate);
			final ThumbTask task = new ThumbTask(this, aThumb, needsUpdate, filter); 
			// The task gets the requested tag so the thumb takes it when the new data is saved.
			task.tag = tagStr;			
			aThumb.setLoadTask(executor.submit(task));			
			markRecentlyUsed(aThumb);
		}		
		return aThumb;
	}
	
	protected final void runOnUiThread(final Runnable action) {
		if (this.activity != null) {
			this.activity.runOnUiThread(action);
		} else {
			this.mainHandler.post(action);
		}
	}
	
	/**
	 * Frees disk space by deleting orphan files first, then least recently used thumb files.
	 * <br>
	 * @param bytesNeededOfFreeSpace number of bytes to be written
	 * @return false if storage is not mounted or bytesNeededOfFreeSpace exceeds the limits
	 */
	final synchronized boolean ensureDiskSpace(final int bytesNeededOfFreeSpace) {
		if (!isExternalStorageMounted())  {
			return false;
		}
		// A single write larger than the per-thumb or total limit is refused without deleting
		// anything.
		if (diskCheckBytes < bytesNeededOfFreeSpace || maxDiskBytes < bytesNeededOfFreeSpace)   {
			return false; 
		}
		if (maxDiskBytes < bytesNeededOfFreeSpace + diskUsedBytes) {
			// Delete orphan files
			Iterator<File> ier = orphanFiles.iterator();
			while (ier.hasNext() && maxDiskBytes < bytesNeededOfFreeSpace + diskUsedBytes) {
				final File f = (File)ier.next();
				final long dataSize = f.length();
				if (f.delete()) {
					diskUsedBytes -= dataSize;
				}					
			}			
			// Then files of least recently used thumbs are deleted from the list head; the entries
			// stay in memory.
			for (int i = 0; i < lruThumbs.size() && maxDiskBytes < bytesNeededOfFreeSpace + diskUsedBytes && !lruThumbs.isEmpty(); i++) {
				final Thumb thumb = lruThumbs.get(i);
				final File f = thumb.getFile();
				final long dataSize = f.length();
				if (f.delete()) {
					diskUsedBytes -= dataSize;	
				}
			}			
		}
		return true;
	}
	
	final synchronized void ensureFreeRam2(final int bytesNeeded) {
		int releasedMem = 0;
		// Recomputed from the LRU list each time instead of trusting the running counter.
		ramUsedBytes = 0;
		for (int i = 0; i < lruThumbs.size(); i++) {
			ramUsedBytes += lruThumbs.get(i).getMemorySize();		
		}
		// Frees bitmaps from least recently used onward until bytesNeeded fits under maxRamBytes.
		for (int j = 0; j < lruThumbs.size() && bytesNeeded > this.maxRamBytes - ramUsedBytes; j++) {
			releasedMem = lruThumbs.get(j).freeBitmap();
			ramUsedBytes -= releasedMem;
			if (debugLog && releasedMem>0) {
				Log.i("Thumbs", "ensureFreeRam("+bytesNeeded+") >> RELEASED_Thumb("+lruThumbs.get(j).hashCode()+")_idx_(i="+j+" of "+lruThumbs.size()+"): "+releasedMem+" >> USED: "+ramUsedBytes);
			}
		}
	}
	
	final synchronized void addRamUsage(int bytesUsed) {
		this.ramUsedBytes += bytesUsed;
	}
}
