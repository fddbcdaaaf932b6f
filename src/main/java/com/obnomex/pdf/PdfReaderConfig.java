package com.obnomex.pdf;

import android.content.Context;
import android.util.SparseArray;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;

import java.io.File;

/**
 * Process-wide reader settings. Only PdfReaderConfigBuilder.build fills instance; until then
 * createIntentBuilder throws and getInstance returns null.
 */
public final class PdfReaderConfig {
	
	public static int thumbWidth = 64;
	public static int thumbHeight = 64;
	
	/**
	 * single instance of this config
	 */
	protected static PdfReaderConfig instance = null;
	
	/**
	 * activity class that handles reading
	 */
	protected Class<? extends PdfReaderActivity> readerClass;
	
	/**
	 * activity class that handles article view
	 */
	protected Class<? extends PdfArticleViewActivity> articleClass;
	
	/**
	 * activity class that handles html5 page view
	 */
	protected Class<? extends PdfHTML5Activity> html5Class;
	
	/**
	 * activity for index
	 */
	protected Class<? extends PdfIndexActivity> indexClass;
	
	/**
	 * enable (default) or disable server side search
	 */
	protected boolean serverSearchEnabled = true;
	
	/**
	 * enable (default) or disable search in downloaded files
	 */
	protected boolean localSearchEnabled = true;
	
	/**
	 * constructor
	 */
	public PdfReaderConfig() {
	}
	
	/**
	 * creates intent builder, this is suggested way to initialize reader
	 * @param context - client's context
	 * @param filePath - path to pdf file
	 * @return
	 */
	public static final PdfIntentBuilder createIntentBuilder(final Context context, final File filePath) {
		if (instance == null) throw new IllegalStateException("PdfReader not initialized!");
		return new PdfIntentBuilder(instance, context, filePath);
	}
	
	/**
	 * gets html5 template file 
	 * @param docId - id of pdf file
	 * @return template file for docId
	 */
	public static File templateFile(final int docId) {
		// Cached per docId, so repeated calls return the same File. For example, docId 7 maps to
		// avHtmlTemplate-7 in the external directory.
		File result = templateFiles.get(docId);
		if (result == null)
			templateFiles.put(docId,
					result = new File(App.getInstance().getExternalDir(), "avHtmlTemplate-" + docId));
		return result;
	}
	
	/**
	 * saves last read page of document
	 * @param documentId - document id
	 * @param page - last loaded page from bookmarks index
	 */
	public static void saveLastPage(final int documentId, final int page) {
		if (AppConfig.verboseLogging)
			App.getInstance()
			.getSharedPreferences(
					"pdfReaderLastReadPagePrefs",
					Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS)
			.edit()
			.putInt(Integer.toString(documentId), page)
			.commit();
	}
	
	/**
	 * gets last read page of document
	 * @param documentId - document id
	 * @param def - not used
	 * @return last read page or 0 if never read
	 */
	public static int getLastPage(final int documentId, final int def) {
		// MODE_MULTI_PROCESS because the reader activities run in their own ".pdfreader" process.
		// An unknown document id yields 0 regardless of def.
		return App.getInstance()
				.getSharedPreferences("pdfReaderLastReadPagePrefs", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS)
				.getInt(Integer.toString(documentId), 0);
	}
	
	/**
	 * gets default pdf reader config
	 * @return singleton instance of config or null if not set
	 */
	public static final PdfReaderConfig getInstance() {
		return instance;
	}
	
	/**
	 * gets html5 template directory
	 * @return template directory
	 */
	public static final File getTemplateDirectory() {
		// Created on first call and reused afterwards.
		if (templateDirectory == null)
			templateDirectory = new File(App.getInstance().getExternalDir(), "avHtmlTemplate");
		return templateDirectory;
	}
	
	public final Class<? extends PdfIndexActivity> getIndexClass() { return indexClass; }
	
	private static File templateDirectory = null;
	
	private static SparseArray<File> templateFiles = new SparseArray<File>();
}
