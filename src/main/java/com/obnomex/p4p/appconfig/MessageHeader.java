package com.obnomex.p4p.appconfig;

import java.util.Date;

import org.json.JSONObject;

/**
 * One language's entry of a hello/update/EOL/tutorial message in the main config: where the text
 * is, when it last changed and the app version it is meant for.
 */
final class MessageHeader {
	String messageUrl;
	Date messageModified;
	String minVersion;

	/**
	 * Returns null when the entry is missing, has no URL or an unparsable modified date.
	 */
	static MessageHeader parse(JSONObject json) {
		if (json == null) {
			return null;
		}
		MessageHeader header = new MessageHeader();
		header.messageUrl = json.optString("messageUrl", null);
		// A missing minVersion becomes empty rather than null.
		header.minVersion = json.optString("minVersion", "");
		try {
			// The shared formatter is locked, so parses on several threads do not interleave.
			synchronized (AppMessages.dateFormat) {
				header.messageModified = AppMessages.dateFormat.parse(json.getString("messageModified"));
			}
		} catch (Throwable ex) {
			// A missing messageModified key throws as well, so it also gives null.
			return null;
		}
		return header.messageUrl == null || header.messageUrl.length() == 0 ? null : header;
	}
}
