package com.obnomex.util;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypted file of records keyed by an int slot. The records live in memory; save() writes them
 * all to the file, AES-encrypted with the given key (the cipher FileUtils' encrypted streams use),
 * and load() reads them back. A missing file, a wrong key or a damaged file loads nothing.
 */
public class SecureSettings {

	private final File file;
	private final byte[] key;
	/**
	 * TreeMap keeps the slots in ascending order, so save() writes the records in slot order.
	 */
	private final TreeMap<Integer, byte[]> records = new TreeMap<Integer, byte[]>();
	private boolean syncEnabled = false;

	/**
	 * A store in the file at path.
	 */
	public SecureSettings(String path, byte[] key) {
		this.file = new File(path);
		this.key = key;
	}

	/**
	 * A store in the app's private files (the file openFileInput(name) opens).
	 */
	public SecureSettings(Context context, String name, byte[] key) {
		this(new File(context.getFilesDir(), name).getPath(), key);
	}

	/**
	 * Replaces the records in memory by those in the file; false when there is none or it can't
	 * be decrypted, and the store is then empty.
	 */
	public synchronized boolean load() {
		// Clearing first means a failed load never leaves old records mixed with the file's.
		records.clear();
		if (!file.isFile()) {
			return false;
		}
		try {
			// The whole file is read at once, because it holds a single encrypted block of all
			// records.
			byte[] raw = new byte[(int) file.length()];
			DataInputStream fin = new DataInputStream(new FileInputStream(file));
			try {
				fin.readFully(raw);
			} finally {
				fin.close();
			}
			// A wrong key or a damaged file either throws here or decrypts to bad lengths, which
			// the check below catches.
			byte[] plain = cipher(Cipher.DECRYPT_MODE).doFinal(raw);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain));
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				int slot = in.readInt();
				int length = in.readInt();
				// A length beyond the bytes left means this is not data save() wrote, so the whole
				// load fails instead of keeping part of it.
				if (length < 0 || length > in.available()) {
					throw new IOException("damaged record " + slot);
				}
				byte[] value = new byte[length];
				in.readFully(value);
				records.put(slot, value);
			}
			return true;
		} catch (Exception e) {
			// Records read before the failure are dropped too, so the store holds either the whole
			// file or nothing.
			records.clear();
			return false;
		}
	}

	/**
	 * Writes all records to the file; with sync enabled the file is forced to the disk.
	 */
	public synchronized boolean save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Layout before encryption: a record count, then for each record its slot, its length
			// and its bytes, with big-endian ints. One record of 2 bytes takes 4 + 4 + 4 + 2 = 14
			// bytes.
			out.writeInt(records.size());
			for (Map.Entry<Integer, byte[]> record : records.entrySet()) {
				out.writeInt(record.getKey());
				out.writeInt(record.getValue().length);
				out.write(record.getValue());
			}
			byte[] encrypted = cipher(Cipher.ENCRYPT_MODE).doFinal(bytes.toByteArray());
			File dir = file.getParentFile();
			// If the folder can't be made, opening the file below throws and save() returns false.
			if (dir != null && !dir.isDirectory()) {
				dir.mkdirs();
			}
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(encrypted);
				if (syncEnabled) {
					// sync waits until the bytes are on the disk, which costs time; it is off by
					// default.
					fos.getFD().sync();
				}
			} finally {
				fos.close();
			}
			return true;
		} catch (Exception e) {
			// On any failure the records in memory stay as they were.
			return false;
		}
	}

	public synchronized void reset() {
		// This empties memory only; the file changes on the next save().
		records.clear();
	}

	public synchronized void clear() {
		records.clear();
	}

	public final void setSyncEnabled(boolean enabled) {
		syncEnabled = enabled;
	}

	public final synchronized byte[] readRecord(int slot) {
		// Returns the stored array itself, not a copy, or null for an empty slot.
		return records.get(slot);
	}

	/**
	 * Stores the bytes in the slot; null removes it.
	 */
	public final synchronized void writeRecord(int slot, byte[] value) {
		if (value == null) {
			records.remove(slot);
		} else {
			// The array is kept as given, so later changes by the caller change the record.
			records.put(slot, value);
		}
	}

	public final synchronized void remove(int slot) {
		records.remove(slot);
	}

	public final String getString(int slot) {
		return getString(slot, null);
	}

	public final synchronized String getString(int slot, String defaultValue) {
		byte[] value = records.get(slot);
		return value == null ? defaultValue : new String(value, StandardCharsets.UTF_8);
	}

	/**
	 * Stores the text in the slot; null removes it.
	 */
	public final void putString(int slot, String value) {
		writeRecord(slot, value == null ? null : value.getBytes(StandardCharsets.UTF_8));
	}

	public final synchronized boolean getBoolean(int slot, boolean defaultValue) {
		byte[] value = records.get(slot);
		// Only a one-byte record counts; any other length, such as a string in the slot, gives the
		// default.
		return value == null || value.length != 1 ? defaultValue : value[0] != 0;
	}

	public final void putBoolean(int slot, boolean value) {
		writeRecord(slot, new byte[] {(byte) (value ? 1 : 0)});
	}

	private Cipher cipher(int mode) throws Exception {
		// The key must be 16, 24 or 32 bytes. Otherwise init throws, and load() and save() return
		// false.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(mode, new SecretKeySpec(key, "AES"));
		return cipher;
	}
}
