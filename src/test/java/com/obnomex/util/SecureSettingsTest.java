/*
 * Saves typed values to an encrypted record file under a 16-byte key and reads them back through a
 * new instance. It does this both from a plain path and from a file name in the app's files
 * folder. A second test checks that the saved bytes do not hold the plaintext, and that a
 * different key neither loads the file nor yields the value.
 */
package com.obnomex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The encrypted record file behind Session, the caches and the push registrar. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SecureSettingsTest {

	static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void savedValuesAreThereAfterANewInstanceLoads() throws Exception {
		String path = new File(tmp.getRoot(), "sub/store.am").getPath();
		SecureSettings store = new SecureSettings(path, KEY);
		// Nothing is on disk yet, so load must report false; the folder sub does not exist either,
		// and save below must still succeed.
		assertFalse(store.load());
		store.putString(11, "Grüße-app");
		store.putString(12, "gone");
		store.putBoolean(1, true);
		store.writeRecord(4, new byte[] {1, 2, 3});
		// Because 12 is removed before save, the reloaded store must not have it.
		store.remove(12);
		assertTrue(store.save());

		SecureSettings again = new SecureSettings(path, KEY);
		assertTrue(again.load());
		assertEquals("Grüße-app", again.getString(11, null));
		assertNull(again.getString(12));
		assertTrue(again.getBoolean(1, false));
		assertFalse(again.getBoolean(2, false));
		assertArrayEquals(new byte[] {1, 2, 3}, again.readRecord(4));
		again.reset();
		assertNull(again.getString(11));

		// the Context variant keeps its file where openFileInput(name) finds it
		Application app = RuntimeEnvironment.getApplication();
		SecureSettings session = new SecureSettings(app, "abc.settings", KEY);
		session.putString(201, "device");
		assertTrue(session.save());
		// openFileInput throws FileNotFoundException when the file is not in the app's private
		// files folder, so this line checks where the Context variant saved.
		app.openFileInput("abc.settings").close();
		SecureSettings reopened = new SecureSettings(app, "abc.settings", KEY);
		assertTrue(reopened.load());
		assertEquals("device", reopened.getString(201, null));
	}

	@Test
	public void wrongKeyDoesNotYieldThePlaintext() throws Exception {
		String path = new File(tmp.getRoot(), "s.push").getPath();
		SecureSettings store = new SecureSettings(path, KEY);
		store.putString(2, "secret-token-value");
		assertTrue(store.save());
		// ISO-8859-1 maps each byte to one char, so contains searches the raw file bytes.
		String raw = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1);
		assertFalse(raw.contains("secret-token-value"));

		SecureSettings other = new SecureSettings(path, "fedcba9876543210".getBytes(StandardCharsets.US_ASCII));
		assertFalse(other.load());
		assertNull(other.getString(2));
	}
}
