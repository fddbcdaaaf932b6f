package com.obnomex.pdf;

import android.content.Context;
import android.content.Intent;

import java.io.File;

/**
 * helper intent builder for pdf reader
 * 
 */
public final class PdfIntentBuilder {

	/**
	 * Starts an intent for the configured reader class with the file path and both search
	 * switches; later setters add or replace extras.
	 */
	protected PdfIntentBuilder(final PdfReaderConfig config, final Context context, final File filePath) {
		super();
		this.context = context;
		this.intent = new Intent(this.context, config.readerClass);
		this.intent.putExtra("PDF_FILE_PATH", filePath.getAbsolutePath());
		this.intent.putExtra("SERVER_TEXT_SEARCH_ENABLED", config.serverSearchEnabled);
		this.intent.putExtra("LOCAL_TEXT_SEARCH_ENABLED", config.localSearchEnabled);
	}
	
	Context context;
	Intent intent;
	
	
	/**
	 * sets raw page number to start file viewing with
	 * @param pageIdx - index of physical page
	 */
	public final PdfIntentBuilder setStartRawPage(final int pageIdx) {
		// Physical page index; setStartLogicalPage writes a separate extra.
		this.intent.putExtra("PDF_START_RAW_PAGE_IDX", pageIdx);
		return this;
	}
	
	/**
	 * sets publication title 
	 * @param title
	 */
	public final PdfIntentBuilder setTitle(final String title) {
		this.intent.putExtra("PDF_TITLE", title);
		return this;
	}
	
	/**
	 * sets use of 50% zoom on landscape bigger device
	 * @param use
	 */
	public final PdfIntentBuilder setLandscape50Zoom(final boolean use) {
		this.intent.putExtra("pdfLandscape50zoom", use);
		return this;
	}
	
	/**
	 * starts reader with this properties
	 * @returns true if success, false otherwise
	 */
	public final boolean start() {
		// Returns false instead of throwing when the activity cannot be started.
		boolean result = false;
		try {
			this.context.startActivity(intent);
			result = true;
		} catch(final Throwable t) {
		}
		return result;
	}
	
	/**
	 * disables preview (same as setPreviewMaxPages(0))
	 */
	public final PdfIntentBuilder setNoPreview() {
		// Same key as setPreviewMaxPages, so whichever call comes last wins.
		this.intent.putExtra("PDF_PREVIEW_MAX_PAGES", 0);
		return this;
	}
	
	/**
	 * sets logical page number to start file viewing with
	 * @param pageIndex - index of logical page
	 */
	public final PdfIntentBuilder setStartLogicalPage(final int pageIndex) {
		this.intent.putExtra("PDF_START_LOGICAL_PAGE_IDX", pageIndex);
		return this;
	}
	
	/**
	 * sets prefix of bookmarks in sp
	 * @param preffix
	 */
	public final PdfIntentBuilder setBookmarksPrefix(final String preffix) {
		if (preffix == null)
			this.intent.removeExtra("PDF_BOOKMARKS_PREFFIX");
		this.intent.putExtra("PDF_BOOKMARKS_PREFFIX", preffix);
		return this;
	}
	
	/**
	 * sets use of 50% zoom on portrait bigger device
	 * @param use
	 */
	public final PdfIntentBuilder setPortrait50Zoom(final boolean use) {
		this.intent.putExtra("pdfPortrait50zoom", use);
		return this;
	}
	
	/**
	 * gets intent for mannual initialization
	 * @return
	 */
	public final Intent getIntent() {
		// This is the builder's own intent, so later setter calls also change what the caller
		// holds.
		return this.intent;
	}

	/**
	 * sets number of pages to previews
	 * @param count page count
	 */
	public final PdfIntentBuilder setPreviewMaxPages(final int count) {
		this.intent.putExtra("PDF_PREVIEW_MAX_PAGES", count);
		return this;
	}
	
	/**
	 * manualy overrides media flag
	 * @param flag
	 */
	public final PdfIntentBuilder setHasMedia(final boolean flag) {
		this.intent.putExtra("PDF_HAS_MEDIA", flag);
		return this;
	}

	/**
	 * manual override email page for PDF
	 * @param flag
	 */
	public final PdfIntentBuilder setSendPageByEmail(final boolean flag) {
		this.intent.putExtra("PDF_SEND_PAGE_BY_EMAIL", flag);
		return this;
	}
}
