package com.obnomex.resources;

import com.obnomex.R;

/**
 * View ids of the uilib input dialog layout (get_string_old_appid_dialog).
 */
public final class ViewIds
{
	/**
	 * Both ids must exist in that layout; they come from the generated R class.
	 */
	public static final int inputText = R.id.inputText;
	public static final int messageText = R.id.messageText;
}
