package com.obnomex.text;

import com.obnomex.R;

/**
 * Short user messages (string resource ids).
 */
public final class Messages
{
	/**
	 * This is a resource id, not text; resolve it with getString on a Context.
	 */
	public static final int noConnection = R.string.core_no_connection;
}
