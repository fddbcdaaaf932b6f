package com.obnomex.pdf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.obnomex.p4p.App;
import com.obnomex.p4p.compat.P4PPdfReaderBaseActivityBase;

import java.io.File;
import java.util.Date;

/**
 * Base of the reader's activities. Reads the extras that PdfIntentBuilder and
 * P4PActivity.buildPdfViewer put, keeps the ids of the page shown and a progress dialog.
 */
public class BaseActivity extends P4PPdfReaderBaseActivityBase {

	protected int[] currentRawIds, currentLogicalIds, currentThumbIds; //ids of the page shown
	private ProgressDialog progressDialog;
	private boolean running = false;

	private Intent extras() {
		// With no intent, an empty one makes every getter return its default.
		return getIntent() != null ? getIntent() : new Intent();
	}

	protected void closeReader() {
		finish();
	}

	/**
	 * Path of the PDF file, or of the folder of a page-by-page issue.
	 */
	String getFilePath() {
		// Null when absent, and getIssueFolder and getPpdDir then throw from new File(null).
		return extras().getStringExtra("PDF_FILE_PATH");
	}

	/**
	 * Folder of the issue: the folder of a page-by-page issue, else the folder holding the file.
	 */
	File getIssueFolder() {
		File file = new File(getFilePath());
		// getParentFile is null for a bare name with no folder part.
		return file.isDirectory() ? file : file.getParentFile();
	}

	/**
	 * Folder the page-by-page download fills.
	 */
	File getAppId() {
		// The same folder as getPpdDir.
		return getPpdDir();
	}

	File getPpdDir() {
		return new File(getFilePath());
	}

	/**
	 * URL template of the page-by-page download, null for a complete file.
	 */
	String getMasterPassword() {
		return extras().getStringExtra("ppdUrlTemplate");
	}

	boolean isPpdMode() {
		// The presence of the template alone selects page-by-page mode.
		return getMasterPassword() != null;
	}

	boolean isPpdActive() {
		return isPpdMode();
	}

	boolean isPpdSearchEnabled() {
		return extras().getBooleanExtra("SERVER_TEXT_SEARCH_ENABLED", false);
	}

	boolean isSearchEnabled() {
		return extras().getBooleanExtra("LOCAL_TEXT_SEARCH_ENABLED", false);
	}

	/**
	 * Issue id, or -1 when the reader was started without one.
	 */
	public final int getIssueId() {
		return extras().getIntExtra("PDF_ISSUE_ID", -1);
	}

	/**
	 * Release date of the issue, or null when unknown.
	 */
	public final Date getIssueDate() {
		// Checked first, because the default 0 would otherwise give a date at the epoch.
		return extras().hasExtra("PDF_RELEASE_DATE") ? new Date(extras().getLongExtra("PDF_RELEASE_DATE", 0)) : null;
	}

	public final String getDocumentTitle() {
		return extras().getStringExtra("PDF_TITLE");
	}

	/**
	 * Prefix of the downloaded pages group of the issue, or null.
	 */
	final String getBookmarksPrefix() {
		return extras().getStringExtra("PDF_BOOKMARKS_PREFFIX");
	}

	final boolean hasMedia() {
		return extras().getBooleanExtra("PDF_HAS_MEDIA", false);
	}

	public final boolean hasPendingPortrait() {
		return extras().getBooleanExtra("pdfPortrait50zoom", false);
	}

	public final boolean hasPendingLandscape() {
		return extras().getBooleanExtra("pdfLandscape50zoom", false);
	}

	/**
	 * Custom article template folder, else the reader's template folder.
	 */
	File getTemplateSource() {
		String path = extras().getStringExtra("pdfAVCustomTemplatePath");
		return path != null ? new File(path) : PdfReaderConfig.getTemplateDirectory();
	}

	/**
	 * Nothing can be shown without the article template: the screen closes.
	 */
	void handleLoadError() {
		finish();
	}

	/**
	 * Phones show every page on its own, also in landscape.
	 */
	boolean isSinglePageMode() {
		return !App.getInstance().isTablet();
	}

	boolean isPageUpdateEnabled() {
		return isPpdMode();
	}

	boolean isRunning() {
		return running;
	}

	public final int[] getCurrentPageIds() {
		return currentRawIds;
	}

	final int[] getLogicalPageIds() {
		return currentLogicalIds;
	}

	void showProgressDialog(int msgRes) {
		showProgressDialog(msgRes, null);
	}

	void showProgressDialog(int msgRes, DialogInterface.OnCancelListener listener) {
		// Each call replaces the reference, so hideProgressDialog reaches only the latest dialog.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getText(msgRes));
		progressDialog.setIndeterminate(true);
		// Cancellable only when there is a listener to react to the cancel.
		progressDialog.setCancelable(listener != null);
		progressDialog.setOnCancelListener(listener);
		progressDialog.show();
	}

	void hideProgressDialog() {
		// Does nothing when no dialog was shown or it is already dismissed.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}

	ProgressDialog getProgressDialog() {
		return progressDialog;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// True only between onResume and onPause.
		running = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		running = false;
	}
}
