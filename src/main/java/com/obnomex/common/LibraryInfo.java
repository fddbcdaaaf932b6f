package com.obnomex.common;

/**
 * Build facts of the reader library shared by the apps.
 */
public final class LibraryInfo {

	/**
	 * Key under which App.getResourceString gives the crash-report app id. The apps' keys are
	 * 1-based: 1 app name, 2 security token, 3 API base URL; the id is the security token.
	 */
	public static final int libraryCode = 2;

	/**
	 * No instances; the class only holds the constant.
	 */
	private LibraryInfo() {
	}
}
