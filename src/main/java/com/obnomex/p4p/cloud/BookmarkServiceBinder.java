/*
 * Forwards each bookmark service call to the shared BookmarkManager singleton with magazine ids
 * and page positions unchanged, so all bookmark state lives in the manager.
 */
package com.obnomex.p4p.cloud;

import java.io.File;
import java.util.Date;

final class BookmarkServiceBinder extends CloudBookmarksServiceStub {

	final CloudBookmarksService service;

	BookmarkServiceBinder(CloudBookmarksService service) {
		this.service = service;
	}

	@Override
	public int getBookmarkState(int magId) {
		return BookmarkManager.getInstance().getLastReadPage(magId);
	}

	@Override
	public String getBookmarkData(String entry) {
		// Parses the JSON entry into an item, saves it, and returns its file's absolute path.
		final CloudItem item = BookmarkManager.getFactory().fromJsonString(entry);
		final File downloadedFile = item.getFile().getFile();
		BookmarkManager.getInstance().saveItem(item);
		return downloadedFile.getAbsolutePath();
	}

	@Override
	public void syncBookmarks() {
		BookmarkManager.getInstance().sync();
	}

	@Override
	public void setPageFlag(int magId, int pagePosition) {
		// Stored as the last-read page that getBookmarkState returns for the same magId.
		BookmarkManager.getInstance().setLastReadPage(magId, pagePosition);
	}

	@Override
	public void saveBookmark(int magId, int pageStart, long filePreviewIdx, int pagePosition) {
		Date date = new Date(filePreviewIdx);
		// Only magId and pagePosition reach the manager.
		BookmarkManager.getInstance().setBookmark(magId, pagePosition);
	}

	@Override
	public boolean hasBookmark(int magId, int pagePosition) {
		return BookmarkManager.getInstance().hasBookmark(magId, pagePosition);
	}

	@Override
	public void removeBookmark(int magId, int pagePosition) {
		BookmarkManager.getInstance().unsetBookmark(magId, pagePosition);
	}
}
