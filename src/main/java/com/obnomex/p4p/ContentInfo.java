/*
 * Holds a content url, size, modification date and cached flag, false by default.
 */
package com.obnomex.p4p;

import java.util.Date;

public final class ContentInfo
{
	public String url;
	public int size;
	public Date modified;
	public boolean cached;

	public ContentInfo()
	{
		this.cached = false;
	}
}
