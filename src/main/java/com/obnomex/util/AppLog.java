/*
 * Static logger state: AppLog instances keyed by name, a millisecond timestamp format and a public
 * log directory; init has an empty body.
 */
package com.obnomex.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 * Application logger class.
 */
public final class AppLog {
	private static HashMap<String, AppLog> loggers = new HashMap<String, AppLog>();
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	public static File logDir = null;

	public static void init() {
	}
}
