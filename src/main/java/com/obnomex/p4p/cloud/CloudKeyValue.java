/*
 * Holds one key and string value with deleted and synced flags. Entries made through the public
 * constructor start unsynced, while fromJson and CloudManager's loader restore the stored flags.
 * Deleting is soft: the entry stays in the map, flagged deleted and unsynced.
 */
package com.obnomex.p4p.cloud;

import org.json.JSONObject;

/**
 * Description:
 * wrapper to handle pending remote updates
 * <p/>
 */
public final class CloudKeyValue {

	public CloudKeyValue(CloudManager manager, String key, String value) {
		this(manager, key, value, false);
	}

	private CloudKeyValue(CloudManager manager, String key, String value, boolean notNew) {
		this.key = key;
		this.value = value;
		this.manager = manager;
		synced = notNew;
	}

	public static CloudKeyValue fromJson(JSONObject json) {
		CloudKeyValue kv = null;

		try {
			// Null input yields null, as does any missing field after the trace is printed.
			if (null != json) {
				kv = new CloudKeyValue(CloudManager.getInstance(), json.getString("key"), json.getString("val"), json.getBoolean("isSync"));
				if (json.getBoolean("isDeleted")) {
					kv.delete();
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			kv = null;
		}
		return kv;
	}

	protected final String key;
	protected String value;
	protected boolean deleted;
	protected boolean synced;
	protected CloudManager manager;

	public final void setSynced(boolean synced) {
		this.synced = synced;
	}

	public final boolean needsSync() { return !synced; }

	public final boolean isSynced() { return synced; }

	public final String getKey() { return key; }

	public final synchronized String getValue() { return value; }

	/**
	 * Clearing synced makes the deletion count as a pending change.
	 */
	public final synchronized void delete() { deleted = true; synced = false; }

	@Override
	public final boolean equals(Object o) {
		// Equality and hashCode use key and value only, so entries that differ just in the deleted
		// or synced flags are equal.
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		CloudKeyValue that = (CloudKeyValue) o;

		if (!key.equals(that.key)) return false;
		if (value != null ? !value.equals(that.value) : that.value != null) return false;

		return true;
	}

	public final boolean isDeleted() { return deleted; }

	@Override
	public final int hashCode() {
		int result = key.hashCode();
		result = 31 * result + (value != null ? value.hashCode() : 0);
		return result;
	}
}
