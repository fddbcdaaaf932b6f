/*
 * Tracks one cloud file: its name inside the manager's rootDir, last-modified date, JSON metadata
 * and downloaded, deleted and synced flags. Instances come from the fi index, from a JSON snapshot
 * or from CloudItemFactory. download() submits the file itself to the manager's thread pool; run()
 * copies the remote storage path to the local file, then marks it downloaded, rewrites the file
 * index and posts evCloudManagerFileReady, or posts a code 5 error carrying the file.
 */
package com.obnomex.p4p.cloud;

import android.util.Log;

import com.obnomex.events.EventBus;
import com.obnomex.util.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * Description:
 * wrapper to handle local file status and pending remote updates
 * <p/>
 */
public final class CloudFile implements Runnable {

	public CloudFile(CloudManager manager, String name, Date lastModified, JSONObject metadata, boolean notNew) {
		this.manager = manager;
		this.name = name;
		this.lastModified = lastModified;
		this.metadata = metadata;

		this.downloaded = false;
		// A locally created file (notNew false) starts unsynced and so reports needsSync.
		this.synced = notNew;
	}

	public static CloudFile fromJson(JSONObject json) {
		CloudFile file = null;
		try {
			// Null input yields null; a missing or malformed field also yields null after the
			// trace is printed.
			if (null != json) {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
				file = new CloudFile(CloudManager.getInstance(), json.getString("name"), format.parse(json.getString("lastModified")), json.getJSONObject("metadata"), json.getBoolean("isSync"));
				file.setDownloaded(json.getBoolean("isDownloaded"));
				if (json.getBoolean("isDeleted")) {
					file.delete();
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			file = null;
		}
		return file;
	}

	public final String getString(String key, String defaultValue) {
		// Returns the default when the key is absent from the metadata.
		return metadata.optString(key, defaultValue);
	}

	protected String name;
	protected Date lastModified;
	protected JSONObject metadata;
	protected boolean downloaded;
	protected boolean deleted;
	protected boolean synced;
	protected CloudManager manager;

	public final void markSynced(boolean synced) {
		this.synced = true;
	}

	public final boolean needsSync() { return !synced; }

	public final synchronized void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	public final boolean isSynced() { return synced; }

	public final boolean isDeleted() { return deleted; }

	public final boolean isDownloaded() { return downloaded; }

	public final File getFile() { return manager.getFile(name); }

	public final String getName() { return name; }

	public final Date getLastModified() { return lastModified; }

	public final JSONObject getMetadata() { return metadata; }

	public final boolean delete() {
		// With no local copy the deletion counts as done; otherwise deleted follows File.delete's
		// result, and success clears downloaded so a later download() fetches again.
		deleted = getFile().exists() ? getFile().delete() : true;
		if (deleted) { downloaded = false; }

		return deleted;
	}

	public final void download() {
		if (!downloaded) {
			manager.getExecutor().execute(this);
		}
	}

	@Override
	public final synchronized void run() {
		try {
			Log.e("CloudFile.run()", "downloading: " + getFile().getName());
			// getFile() throws for names that resolve outside rootDir, so such a name ends in the
			// error branch.
			if (FileUtils.downloadFile(manager.getStoragePath(name), getFile(), true)) {
				setDownloaded(true);
				manager.saveFiles();
				EventBus.post("evCloudManagerFileReady", this);
			} else {
				throw new Exception("File not downloaded");
			}
		} catch (Throwable e) {
			Log.e("CloudFile.run()", "error", e);

			EventBus.post("evCloudManagerError", new CloudError(manager, 5, e.getClass().getName(), e.getMessage(), e, null, this));
		}
	}
}
