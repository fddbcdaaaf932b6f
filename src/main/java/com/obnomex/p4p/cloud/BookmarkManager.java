/*
 * Maps reader bookmarks and last-read pages onto key-value entries of the current CloudManager,
 * and turns cloud manager events into one evBookmarksUpdated event. The bookmark, page and
 * saveItem calls do nothing unless CloudManager.isReady(), and the zero-based page numbers callers
 * pass are stored one-based. Writes change only the manager's in-memory maps; sync() persists them
 * and queues an upload.
 */
package com.obnomex.p4p.cloud;

import android.util.Log;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.App;

public final class BookmarkManager implements EventListener {

	private static BookmarkManager instance;

	public static BookmarkManager getInstance() { return instance; }

	public static void init() {}

	private static CloudItemFactory factory;

	/**
	 * Assigned in the static initializer, so it is non-null once the class is loaded.
	 */
	public static CloudItemFactory getFactory() { return factory; }

	public static void sync() {
		CloudManager.getInstance().sync();
	}

	public static void setBookmark(int issueId, int page) {
		if (CloudManager.isReady()) {
			// Stored pages are one-based: bookmarking page 0 of issue 12 writes key "bmp_12_1".
			page++;
			try {
				final String key = String.format("bmp_%1$s_%2$s", issueId, page);
				// The value is the current time in seconds; createKeyValue replaces any earlier
				// entry, including one marked deleted, with a live unsynced one.
				CloudManager.getInstance().createKeyValue(key, Long.toString(App.getInstance().currentTimeSeconds()));
			} catch (Throwable e) {
				Log.e("CBM", "setBookmark", e);
			}
		}
	}

	public static void unsetBookmark(int issueId, int page) {
		if (CloudManager.isReady()) {
			page++;
			try {
				final String key = String.format("bmp_%1$s_%2$s", issueId, page);
				final CloudKeyValue kv = CloudManager.getInstance().getKeyValue(key);
				if (null != kv) {
					// Soft delete: the entry stays in the map flagged deleted and unsynced, so
					// hasBookmark reports false and needsSync reports it as pending.
					kv.delete();
				}
			} catch (Throwable e) {
				Log.e("CBM", "unsetBookmark", e);
			}
		}
	}

	public static void setLastReadPage(int issueId, int page) {
		if (CloudManager.isReady()) {
			page++;
			try {
				final String key = String.format("lrp_%1$s", issueId);
				CloudManager.getInstance().createKeyValue(key, Integer.toString(page));
			} catch (Throwable e) {
				Log.e("CBM", "setLastReadPage", e);
			}
		}
	}


	public static int getLastReadPage(int issueId) {
		int page = 0;
		if (CloudManager.isReady()) {
			try {
				final String key = String.format("lrp_%1$s", issueId);
				final CloudKeyValue kv = CloudManager.getInstance().getKeyValue(key);
				// Undoes the one-based shift from setLastReadPage: a stored "5" returns 4. Returns
				// -1 when no entry exists, but 0 when the manager is not ready or the value fails
				// to parse.
				page = kv == null ? -1 : Integer.parseInt(kv.getValue()) - 1;
			} catch (Throwable e) {
				Log.e("CBM", "getLastReadPage", e);
			}
		}
		return page;
	}

	public static boolean hasBookmark(int issueId, int page) {
		boolean retVal = false;
		
		if (CloudManager.isReady()) {
			page++;
			try {
				final String key = String.format("bmp_%1$s_%2$s", issueId, page);
				final CloudKeyValue kv = CloudManager.getInstance().getKeyValue(key);
				// An entry marked deleted counts as no bookmark.
				retVal = !(kv == null || kv.isDeleted());
			} catch (Throwable e) {
				Log.e("CBM", "hasBookmark", e);
			}
		}
		
		return retVal;
	}

	public static boolean saveItem(CloudItem item) {
		boolean retVal = false;
		if (CloudManager.isReady()) {
			// Nothing is written to disk here; the file and key value join the manager's maps and
			// are persisted on the next sync. Returns true if either one was present.
			if (item.getFile() != null) {
				CloudManager.getInstance().putFile(item.getFile());
				retVal = true;
			}
			if (item.getKeyValue() != null) {
				CloudManager.getInstance().putKeyValue(item.getKeyValue());
				retVal = true;
			}
		}

		return retVal;
	}

	@Override
	public final boolean onEvent(final String eventName, final Object data) {
		// Each matching branch posts the same event with this object as data; other events are
		// ignored, and true is returned in every case.
		if (eventName.equals("evCloudManagerInitialized")) {
			EventBus.post("evBookmarksUpdated", this);
		} else if (eventName.equals("evCloudManagerSync")) {
			final SyncTask syncTask = (SyncTask) data;
			if (syncTask.isValuesReady() && syncTask.isFilesIndexed()) {
				EventBus.post("evBookmarksUpdated", this);
			}
		} else if (eventName.equals("evCloudManagerFileReady")) {
			// Files without a Type default to "bookmark", so only cut-out and text-cut files
			// trigger a refresh.
			final String type = ((CloudFile) data).getString("Type", "bookmark");
			if (type.equals("cut_out") || type.equals("text_cut")) {
				EventBus.post("evBookmarksUpdated", this);
			}
		}
		return true;
	}

	static {
		factory = new CloudItemFactory();
	}
}
