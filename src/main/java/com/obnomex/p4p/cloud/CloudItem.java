/*
 * Holds one grouped cloud entry, such as a cut-out, with its issue, group, page and release data
 * plus the key value and file that store it in the cloud; CloudItemFactory fills the fields
 * directly. As a GroupItem it exposes state as primary, flags as secondary and rawPageNo as
 * priority.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.p4p.appconfig.Issue;
import com.obnomex.util.grouping.GroupItem;

import java.util.Date;

public final class CloudItem implements GroupItem {

	protected String type;
	protected int pdfId;
	protected int pdfGroupId;
	protected int rawPageNo;
	protected boolean requirePdf;
	protected long timestamp;
	protected Date releaseDate;
	protected String platform;
	protected CloudKeyValue keyValue;
	protected CloudFile file;
	protected Issue issueInfo;
	protected Object payload;

	protected int state;
	protected int flags;

	protected CloudItem() {}

	public final CloudKeyValue getKeyValue() { return keyValue; }

	public final void setPayload(Object obj) { payload = obj; }

	public final CloudFile getFile() { return file; }

	@Override
	public final int getPrimary() { return state; }

	@Override
	public final int getSecondary() { return flags; }

	@Override
	public final long getTimestamp() { return releaseDate == null ? 0 : releaseDate.getTime(); }

	@Override
	public final int getPriority() { return rawPageNo; }
}
