package com.obnomex.pushlib;

import com.obnomex.util.SecureSettings;

/**
 * Stores the push token and the push state through SecureSettings, using slot 2 for the token and
 * slot 1 for the state.
 */
public final class PushRegistrar extends SecureSettings {

	private static PushRegistrar instance = null;
	String token;
	boolean pushState;

	/**
	 * Private constructor
	 */
	private PushRegistrar(String key1, byte[] key2) {
		super(key1, key2);
	}

	/**
	 * creates the singleton instance of this class and loads its stored values
	 */
	public static boolean start(String key1, byte[] key2) {
		// Every call replaces the singleton, so values changed in memory but not saved are lost.
		instance = new PushRegistrar(key1, key2);
		return instance.load();
	}

	/**
	 * gets the singleton instance
	 */
	public static PushRegistrar getInstance() {
		return instance;
	}

	public final void registerToken(String token) {

		Thread t = new Thread(new RegisterTask(this, token));
		t.start();
	}

	public final void setPushState(boolean state, PushStateListener listener) {
		Thread t = new Thread(new SetPushStateTask(this, state, listener));
		t.start();
	}

	public final boolean fetchPushState(PushStateListener listener) {
		Thread t = new Thread(new PushStateTask(this, listener));
		t.start();
		// Returns the cached state at once; the fresh value arrives later, and only through the
		// listener.
		return pushState;
	}

	@Override
	public final synchronized boolean load() {
		if (super.load()) {
			token = getString(2, null);
			if (token != null) {
				// save() writes null as "", so an empty string read back here means no token.
				if (token.length() == 0) {
					token = null;
				}
			}
			pushState = getBoolean(1, false);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public final synchronized boolean save() {
		try {
			if (token == null) {
				// A null token is stored as an empty string, which load() turns back into null.
				putString(2, "");
			} else {
				putString(2, token);
			}
			putBoolean(1, pushState);
			return super.save();
		} catch (Throwable t) {

		}
		return false;
	}

	public final boolean isRegistered() {
		return token != null;
	}
}
