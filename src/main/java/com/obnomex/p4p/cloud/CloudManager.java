/*
 * Keeps one account's cloud key values and file records in two in-memory maps, mirrored to
 * encrypted kv and fi index files under rootDir. startInit queues an InitTask that loads both
 * files and then queues a sync; SyncTask results come back through applySync, which merges them
 * into the maps, persists and posts evCloudManagerSync. A single-thread executor runs init, sync
 * and merge tasks in order while a cached pool downloads files. Map access is synchronized on the
 * instance, and the list and map getters hand out copies.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.Session;
import com.obnomex.util.FileUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description:
 * Holds the cloud key-values and files of one account, keeps them in encrypted
 * local index files and runs init, sync and merge tasks in the background.
 */

public class CloudManager {

	/**
	 * Set only by swapInstance; while it is null, isReady returns false.
	 */
	private static CloudManager instance;
	private static CloudSessionLoader sessionLoader;
	private boolean active;
	/**
	 * Written by InitTask when it finishes, whether loading succeeded or not; isReady reads it.
	 */
	boolean initialized;
	protected final File rootDir; //local folder for downloaded files and the kv / fi index files
	protected final File keyValueFile; //kv
	protected final File fileIndexFile; //fi
	protected final String keySalt;
	protected final String cipherKey;
	protected final String baseUrl;
	protected final String userPrefix;
	protected final String appId;
	protected final String ssoId;
	protected final String query;
	protected final String kvStoreUrl;
	protected final String addUrl;
	protected final String deleteUrl;
	protected final String mergeUrl;
	protected final String storageDir;
	protected final String indexPath;
	//HashMaps to store/retrieve files & keyValues by name/key
	protected HashMap<String, CloudFile> files;
	protected HashMap<String, CloudKeyValue> keyValues;

	//Threads to execute file & keyValue requests in the background
	private ExecutorService singleExecutor; //serial queue for init, sync and merge
	private ExecutorService poolExecutor; //parallel file downloads
	InitTask initTask; //Task to initialize
	public static final String TAG = CloudManager.class.getSimpleName();

	static {
		instance = null;
		sessionLoader = new CloudSessionLoader();
	}

	//initializing CloudManager with all the needed parameter
	protected CloudManager(final File rootDir, final String salt, final String cipherKey, final String baseUrl, final String userPrefix, final String appId, final String ssoId) {

		// Starts uninitialized; startInit must run and its InitTask complete before isReady
		// returns true.
		this.initialized = false;

		this.active = true;

		this.files = new HashMap<String, CloudFile>();
		this.keyValues = new HashMap<String, CloudKeyValue>();

		this.rootDir = rootDir;
		this.keyValueFile = new File(this.rootDir, "kv");
		this.fileIndexFile = new File(this.rootDir, "fi");

		this.keySalt = salt;
		this.cipherKey = cipherKey;
		this.baseUrl = baseUrl;
		this.userPrefix = userPrefix;
		this.appId = appId;
		this.ssoId = ssoId;

		// Example: appId "a1" without ssoId gives "appId=a1"; with ssoId "s9" it gives
		// "appId=a1&ssoId=s9".
		query = "appId=" + appId + (ssoId == null ? "" : "&ssoId=" + ssoId);
		// Endpoint names are appended straight to baseUrl, so it must already end with a path
		// separator.
		kvStoreUrl = this.baseUrl + "kvstore";
		addUrl = this.baseUrl + "add";
		deleteUrl = this.baseUrl + "del";
		mergeUrl = this.baseUrl + "merge";

		// The account folder is userPrefix plus an MD5 of ssoId and salt, or of appId and salt
		// when there is no ssoId, ending in "/"; remote file paths and indexPath sit under it.
		storageDir = this.userPrefix + (ssoId == null ? Session.md5(appId + salt) : Session.md5(ssoId + salt)) + "/";
		indexPath = storageDir + "index.json";

		// The single thread keeps init, sync and merge tasks in submission order; downloads run on
		// the cached pool so they do not wait in that queue.
		singleExecutor = Executors.newSingleThreadExecutor();
		poolExecutor = Executors.newCachedThreadPool();
	}

	public static boolean isReady() {
		return null != instance && instance.initialized;
	}

	// replaces the instance by the one from the session loader and marks the old one inactive
	public static void swapInstance() {
		CloudManager old = instance;
		// The old instance is handed to the loader, which returns the replacement; the old one is
		// flagged inactive only afterwards.
		instance = sessionLoader.refreshSession(instance);
		if (old != null) {
			old.active = false;
		}
	}

	public static CloudManager getInstance() {
		return instance;
	}

	/**
	 * Writes both index files; any failure posts a code 6 error and yields false instead of
	 * throwing.
	 */
	private synchronized boolean persistAll() {
		boolean retVal = false;

		try {
			if (!rootDir.exists()) {
				rootDir.mkdirs();
			}
			saveKeyValues();
			saveFiles();
			retVal = true;
		} catch (final Throwable e) {
			EventBus.post("evCloudManagerError", new CloudError(this, 6, e.getClass().getName(), e.getMessage(), e, null, null));
		}

		return retVal;
	}

	//Loads the key-values from the encrypted local kv file
	protected final synchronized void loadKeyValues() throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		// Clearing first makes the load replace the map; loadFiles does not clear, so file entries
		// with other names survive its load.
		keyValues.clear();
		final InputStream is = FileUtils.decryptedInputStream(keyValueFile, cipherKey);
		final DataInputStream dis = new DataInputStream(is);
		// Layout must match saveKeyValues exactly: version int, count int, then per entry key,
		// value, synced flag, deleted flag.
		final int version = dis.readInt();
		final int size = dis.readInt();
		for (int j = 0; j < size; j++) {
			final String key = dis.readUTF();
			final String value = dis.readUTF();
			final CloudKeyValue kv = new CloudKeyValue(this, key, value);
			kv.setSynced(dis.readBoolean());
			// delete() also resets synced, so a deleted entry loads as pending whatever its stored
			// synced flag says.
			if (dis.readBoolean()) {
				kv.delete();
			}
			keyValues.put(key, kv);
		}
		is.close();
		dis.close();
	}

	//Loads the file index from the encrypted local fi file
	protected final synchronized void loadFiles() throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, JSONException {
		final InputStream is = FileUtils.decryptedInputStream(fileIndexFile, cipherKey);
		final DataInputStream dis = new DataInputStream(is);
		final int version = dis.readInt();
		final int size = dis.readInt();
		for (int j = 0; j < size; j++) {
			final String name = dis.readUTF();
			final long ts = dis.readLong();
			// Long.MIN_VALUE is the marker saveFiles writes for a missing date.
			final Date lastModified = ts == Long.MIN_VALUE ? null : new Date(ts);
			final boolean notNew = dis.readBoolean();
			final boolean downloaded = dis.readBoolean();
			final boolean deleted = dis.readBoolean();
			final JSONObject metadata = new JSONObject(dis.readUTF());

			final CloudFile file = new CloudFile(this, name, lastModified, metadata, notNew);
			file.setDownloaded(downloaded);
			if (deleted) {
				// delete() also removes the local copy if it still exists.
				file.delete();
			}
			files.put(file.getName(), file);
		}
		is.close();
		dis.close();
	}

	// Method to save the file index to fileIndexFile
	protected final synchronized void saveFiles() throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		if (!rootDir.exists()) {
			rootDir.mkdirs();
		}

		final OutputStream os = FileUtils.encryptedOutputStream(fileIndexFile, cipherKey);
		final DataOutputStream dos = new DataOutputStream(os);
		// Layout read back by loadFiles: version 1, count, then per file its name, lastModified
		// millis, synced, downloaded, deleted and metadata JSON; writeUTF fails on strings over
		// 65535 encoded bytes.
		dos.writeInt(1);
		dos.writeInt(files.size());

		for (CloudFile file : files.values()) {
			dos.writeUTF(file.getName());
			dos.writeLong(file.getLastModified() == null ? Long.MIN_VALUE : file.getLastModified().getTime());
			dos.writeBoolean(file.isSynced());
			dos.writeBoolean(file.isDownloaded());
			dos.writeBoolean(file.isDeleted());
			dos.writeUTF(file.getMetadata().toString());
		}
		dos.flush();
		dos.close();
	}

	protected final synchronized void saveKeyValues() throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		if (!rootDir.exists()) {
			rootDir.mkdirs();
		}

		final OutputStream os = FileUtils.encryptedOutputStream(keyValueFile, cipherKey);
		final DataOutputStream dos = new DataOutputStream(os);
		// Same versioned layout as saveFiles; each value goes through writeUTF, so it must be
		// non-null.
		dos.writeInt(1);
		dos.writeInt(keyValues.size());

		for (final CloudKeyValue keyValue : keyValues.values()) {
			dos.writeUTF(keyValue.getKey());
			dos.writeUTF(keyValue.getValue());
			dos.writeBoolean(keyValue.isSynced());
			dos.writeBoolean(keyValue.isDeleted());
		}
		dos.flush();
		dos.close();
	}

	public final synchronized CloudKeyValue createKeyValue(final String key, final String value) {
		// Replaces any entry with the same key by a fresh one that is unsynced and not deleted.
		final CloudKeyValue keyValue = new CloudKeyValue(this, key, value);
		keyValues.put(key, keyValue);
		return keyValue;
	}

	public final File getFile(final String name) {
		// Rejects names that resolve outside rootDir: with rootDir /data/c, "../x" becomes /data/x
		// and throws IllegalArgumentException.
		final File file = new File(rootDir, name);
		try {
			String base = rootDir.getCanonicalPath();
			// The trailing separator stops a sibling such as /data/cx/f from passing the prefix
			// test for /data/c.
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			if (!file.getCanonicalPath().startsWith(base)) {
				throw new IllegalArgumentException("File name outside of storage folder: " + name);
			}
		} catch (final IOException e) {
			throw new IllegalArgumentException("Invalid file name: " + name, e);
		}
		return file;
	}

	//Method to put a File into the HashMap
	public final synchronized void putFile(CloudFile file) {
		// In-memory only; an entry with the same name is replaced, and disk is updated on the next
		// persist.
		files.put(file.getName(), file);
	}

	//Method to put a KeyValue into the HashMap
	public final synchronized void putKeyValue(CloudKeyValue keyValue) {
		keyValues.put(keyValue.getKey(), keyValue);
	}

	//merging to corresponding sso
	public final void mergeToSso(final CloudManager sso) {
		// Does nothing for a manager without ssoId; otherwise the merge waits behind any queued
		// init or sync.
		if (null != ssoId) {
			singleExecutor.execute(new MergeToSsoTask(this, sso));
		}
	}

	//Applies the result of a sync task to the local files & keyValues
	final synchronized void applySync(SyncTask task) {
		// Mode 2 merges the task's results into the current maps step by step, each step gated by
		// its own flag; mode 0 replaces whole maps. Any other mode changes nothing but still
		// persists.
		switch (task.getMode()) {
			case 2: //SYNC
				// Remote values are put before removed values are dropped, so a key in both lists
				// ends up removed.
				if (task.isValuesSent() && task.isValuesReady()) {
					for (CloudKeyValue kv : task.getRemoteValues()) {
						keyValues.put(kv.getKey(), kv);
					}
					for (CloudKeyValue kv : task.getRemovedValues()) {
						keyValues.remove(kv.getKey());
					}
				}
				if (task.isFilesUploaded()) {
					for (CloudFile file : task.getPendingUploads()) {
						files.put(file.getName(), file);
					}
				}
				if (task.isUploadComplete()) {
					for (CloudFile file : task.getDeletedFiles()) {
						// Deleted files leave the index only once synced; unsynced ones stay,
						// still reporting needsSync.
						if (file.isSynced()) {
							files.remove(file.getName());
						}
					}
				}
				if (task.isFilesIndexed()) {
					for (CloudFile file : task.getRemovedFiles()) {
						files.remove(file.getName());
					}
					for (CloudFile file : task.getAddedFiles()) {
						files.put(file.getName(), file);
						// download() queues a fetch on the pool only if the file is not already
						// downloaded.
						file.download();
					}
					for (CloudFile file : task.getUpdatedFiles()) {
						files.put(file.getName(), file);
						file.download();
					}
				}
				break;
			case 0: //FULL SYNC
				if (task.isValuesReady()) {
					// A false flag skips its map entirely, so a failed fetch leaves local data in
					// place instead of clearing it.
					keyValues.clear();
					for (CloudKeyValue kv : task.getRemoteValues()) {
						keyValues.put(kv.getKey(), kv);
					}
				}
				if (task.isFilesIndexed()) {
					files.clear();
					for (CloudFile file : task.getAddedFiles()) {
						files.put(file.getName(), file);
						file.download();
					}
				}
				break;
		}
		persistAll();

		// Only task states 2 and 3 notify listeners such as BookmarkManager.
		if (task.getState() == 2 || task.getState() == 3) {
			EventBus.post("evCloudManagerSync", task);
		}
	}

	public final String getStoragePath(final String relativePath) {
		// Remote path for a file: a file named "123" maps to storageDir + "123".
		return storageDir + relativePath;
	}

	public final synchronized CloudKeyValue getKeyValue(String key) {
		// Returns null for unknown keys and also returns entries marked deleted; callers must
		// check isDeleted.
		CloudKeyValue val = keyValues.get(key);
		return val;
	}


	//Starts the InitTask once unless already initialized
	public final void startInit() {
		// initTask stays set while the task is pending, so repeated calls queue it once; InitTask
		// clears it when done.
		if (!initialized && null == initTask) {
			initTask = new InitTask(this);
			singleExecutor.execute(initTask);
		}
	}

	public final String getAppId() {
		return appId;
	}

	public final String getSsoId() {
		return ssoId;
	}

	public final String getKvStoreUrl() {
		return kvStoreUrl;
	}

	public final String getQuery() {
		return query;
	}

	public final String getIndexPath() {
		return indexPath;
	}

	public final String getAddUrl() {
		return addUrl;
	}

	public final String getDeleteUrl() { return deleteUrl; }

	public final synchronized List<CloudFile> getFileList() {
		// These four return copies, so callers can iterate without holding the lock; the entries
		// themselves are shared.
		return new ArrayList<CloudFile>(files.values());
	}

	public final synchronized HashMap<String, CloudFile> getFileMap() {
		return new HashMap<String, CloudFile>(files);
	}
	public final synchronized List<CloudKeyValue> getKeyValueList() {
		return new ArrayList<CloudKeyValue>(keyValues.values());
	}
	public final synchronized HashMap<String, CloudKeyValue> getKeyValueMap() {
		return new HashMap<String, CloudKeyValue>(keyValues);
	}

	//Persists local state and queues an incremental sync
	public final synchronized void sync() {
		// Writes current state to disk before queuing an incremental (mode 2) SyncTask on the
		// serial executor.
		persistAll();
		SyncTask task = new SyncTask(this, 2);
		singleExecutor.execute(task);
	}

	//Queues a full sync
	public final synchronized void fullSync() {
		// Mode 0 task; unlike sync, nothing is persisted first.
		SyncTask task = new SyncTask(this, 0);
		singleExecutor.execute(task);
	}

	/**
	 * The cached pool that CloudFile.download submits to; init, sync and merge use the serial
	 * executor instead.
	 */
	public final ExecutorService getExecutor() { return poolExecutor; }
}
