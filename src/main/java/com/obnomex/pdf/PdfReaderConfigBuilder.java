package com.obnomex.pdf;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.obnomex.p4p.AppConfig;

/**
 * Checks that each given activity is declared in the manifest under the "<package>.pdfreader"
 * process. build then publishes the collected values as PdfReaderConfig.instance.
 */
public final class PdfReaderConfigBuilder {
	
	/**
	 * activity class that handles reading
	 */
	protected Class<? extends PdfReaderActivity> readerClass = null;
	
	/**
	 * activity class that handles article view
	 */
	protected Class<? extends PdfArticleViewActivity> articleClass = null;
	
	/**
	 * activity for index
	 */
	protected Class<? extends PdfIndexActivity> indexClass = null;
	
	/**
	 * activity for html5 page view
	 */
	protected Class<? extends PdfHTML5Activity> html5Class = null;
	
	/**
	 * enable (default) or disable server side search
	 */
	protected boolean serverSearchEnabled = true;
	
	/**
	 * enable (default) or disable search in downloaded files
	 */
	protected boolean localSearchEnabled = true;
	
	protected Context context;
	protected String packageName;
	
	/**
	 * constructor
	 * @param context
	 * @param readerClass pdf reader activity class
	 */
	public PdfReaderConfigBuilder(final Context context, final Class<? extends PdfReaderActivity> readerClass) {
		super();
		// Keeps the application context, so the builder holds no reference to a calling activity.
		this.context = context.getApplicationContext();
		
		// check if activity is properly defined in androidmanifest
		this.packageName = this.context.getPackageName();
		final ComponentName readerName = new ComponentName(this.context, readerClass);
		try {
			// get activity info
			final ActivityInfo info = this.context.getPackageManager().getActivityInfo(readerName, PackageManager.GET_META_DATA);
			// For example, package a.b requires the process name a.b.pdfreader.
			final String correctProcessName = this.packageName + ".pdfreader";
			if (!info.processName.equals(correctProcessName))
				throw new IllegalArgumentException("processName IS:" + info.processName + " SHOULD BE: " + correctProcessName);
		} catch(final Throwable t) {
			throw new IllegalArgumentException("PdfReaderActivity " +
					"(or it's subclass) not properly defined in Manifest!\nERRMSG: " + t.getMessage());
		}
		
		// Assigned only after the manifest check passed.
		this.readerClass = readerClass;
		
		// The service check runs only when AppConfig.updateRequired is set. The service must run
		// in the main package process, not the reader's.
		if (AppConfig.updateRequired) {
			// check if service is properly defined in androidmanifest
			final ComponentName serviceName = new ComponentName(this.context, PdfPPDService.class);
			try {
				// get service info
				final ServiceInfo info = this.context.getPackageManager().getServiceInfo(serviceName, PackageManager.GET_META_DATA);
				if (!info.processName.equals(this.packageName))
					throw new IllegalArgumentException("processName IS:" + info.processName + " SHOULD BE: " + this.packageName);
			} catch(final Throwable t) {
				throw new IllegalArgumentException("PdfPPDService " +
						"not properly defined in Manifest!\nERRMSG: " + t.getMessage());
			}
		}
	}
	
	/**
	 * sets activity for viewing articles
	 * @param articleView article view activity
	 */
	public final PdfReaderConfigBuilder setArticleViewActivity(final Class<? extends PdfArticleViewActivity> articleView) {
		// check if activity is properly defined in androidmanifest
		this.packageName = this.context.getPackageName();
		// Same manifest and process check as the constructor; the class is stored only if it
		// passes.
		final ComponentName articleViewName = new ComponentName(this.context, articleView);
		try {
			// get activity info
			final ActivityInfo info = this.context.getPackageManager().getActivityInfo(articleViewName, PackageManager.GET_META_DATA);
			final String correctProcessName = this.packageName + ".pdfreader";
			if (!info.processName.equals(correctProcessName))
				throw new IllegalArgumentException("processName IS:" + info.processName + " SHOULD BE: " + correctProcessName);
		} catch(final Throwable t) {
			throw new IllegalArgumentException("PdfArticleViewActivity " +
					"(or it's subclass) not properly defined in Manifest!\nERRMSG: " + t.getMessage());
		}
		
		this.articleClass = articleView;
		return this;
	}
	
	
	/**
	 * builds and set's default config
	 */
	public final void build() {
		// Each call replaces the shared instance; any activity class never set stays null.
		PdfReaderConfig.instance = new PdfReaderConfig();
		PdfReaderConfig.instance.readerClass = this.readerClass;
		PdfReaderConfig.instance.articleClass = this.articleClass;
		PdfReaderConfig.instance.html5Class = this.html5Class;
		PdfReaderConfig.instance.indexClass = this.indexClass;
		PdfReaderConfig.instance.serverSearchEnabled = this.serverSearchEnabled;
		PdfReaderConfig.instance.localSearchEnabled = this.localSearchEnabled;
	}
	
	/**
	 * sets activity for viewing index
	 * @param indexView index view activity
	 */
	public final PdfReaderConfigBuilder setIndexActivity(final Class<? extends PdfIndexActivity> indexView) {
		// check if activity is properly defined in androidmanifest
		this.packageName = this.context.getPackageName();
		// Same manifest and process check as the constructor.
		final ComponentName indexViewName = new ComponentName(this.context, indexView);
		try {
			// get activity info
			final ActivityInfo info = this.context.getPackageManager().getActivityInfo(indexViewName, PackageManager.GET_META_DATA);
			final String correctProcessName = this.packageName + ".pdfreader";
			if (!info.processName.equals(correctProcessName))
				throw new IllegalArgumentException("processName IS:" + info.processName + " SHOULD BE: " + correctProcessName);
		} catch(final Throwable t) {
			throw new IllegalArgumentException("PdfIndexActivity " +
					"(or it's subclass) not properly defined in Manifest!\nERRMSG: " + t.getMessage());
		}
		
		this.indexClass = indexView;
		return this;
	}
	
	/**
	 * sets activity for viewing html5 page
	 * @param articleView html5 page activity
	 */
	public final PdfReaderConfigBuilder setHtml5Activity(final Class<? extends PdfHTML5Activity> articleView) {
		// check if activity is properly defined in androidmanifest
		this.packageName = this.context.getPackageName();
		// Same manifest and process check as the constructor.
		final ComponentName articleViewName = new ComponentName(this.context, articleView);
		try {
			// get activity info
			final ActivityInfo info = this.context.getPackageManager().getActivityInfo(articleViewName, PackageManager.GET_META_DATA);
			final String correctProcessName = this.packageName + ".pdfreader";
			if (!info.processName.equals(correctProcessName))
				throw new IllegalArgumentException("processName IS:" + info.processName + " SHOULD BE: " + correctProcessName);
		} catch(final Throwable t) {
			throw new IllegalArgumentException("PdfArticleViewActivity " +
					"(or it's subclass) not properly defined in Manifest!\nERRMSG: " + t.getMessage());
		}
		
		this.html5Class = articleView;
		return this;
	}
}
