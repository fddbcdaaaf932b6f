package com.obnomex.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

/**
 * Caches text assets in the shared preferences together with an update date and an optional language.
 * 
 */

public final class TextAssetStore {
	
	private Context context;
	private SharedPreferences prefs;
	
	/**
	 * default date stored for texts that were loaded from the assets
	 */
	final private static Date epoch = new Date(0l); // 0 UTC
	
	/**
	 * Per-name entries use the keys "TEXT_"+name, "DATE_"+name and "LANG_"+name in the preferences
	 * file "UpdateableTextAssetsStore".
	 */
	public TextAssetStore(Context context) {
		this.context = context;
		this.prefs = context.getSharedPreferences("UpdateableTextAssetsStore", Context.MODE_PRIVATE);
	}

	
	/**
	 * Returns the asset with every line ended by '\n', so a last line without a newline still gets
	 * one; returns null on any failure.
	 */
	private String readAsset(String name) {
		InputStream stream = null;
		try {
			stream = this.context.getAssets().open(name);
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "utf-8"));
			StringBuilder textBuilder = new StringBuilder();
			String line = reader.readLine();
			while (line != null) {
				textBuilder.append(line);
				textBuilder.append('\n');
				line = reader.readLine();
			}
			
			return textBuilder.toString();
		}
		catch (Throwable ex) {
			return null;
		}
		finally {
			try {
				// If open() threw, stream is still null and this throws a NullPointerException,
				// which the empty catch swallows.
				stream.close();
			}
			catch (Throwable ex) {
				/*
				 * Intentionally left blank. If we could not _close_ it, there is nothing we could do.
				 */
			}
		}
	}
	
	/**
	 * loads asset into cache area of the {@link TextAssetStore}
	 * @param name
	 */
	final public void loadAsset(String name) {
		// The text is stored even when readAsset returned null, so the key then exists and the
		// asset is not read again on later calls.
		final String TEXT_KEY = "TEXT_"+name;
		final String DATE_KEY = "DATE_"+name;
		final String LANG_KEY = "LANG_"+name;
		final String text = readAsset(name);
		
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(TEXT_KEY, text);
		// The epoch date makes any real update date count as newer in isTextStale.
		edit.putLong(DATE_KEY, epoch.getTime()); // intentionally save "nothing happened" information
		// Asset text has no language, so a language left from an earlier download must not stay
		// attached to it.
		edit.remove(LANG_KEY);
		edit.commit();
	}
	
	
	/**
	 * stores text and update date for given name.
	 * @param name
	 * @param text
	 * @param date
	 */
	final public void storeText(String name, String text, Date date) {
		final String TEXT_KEY = "TEXT_"+name;
		final String DATE_KEY = "DATE_"+name;
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(TEXT_KEY, text);
		edit.putLong(DATE_KEY, date.getTime());
		edit.commit();
	}
	
	
	/**
	 * stores text, update date and language for given name.
	 * @param name
	 * @param text
	 * @param date
	 */
	final public void storeTextWithLang(String name, String text, Date date, String lang) {
		final String TEXT_KEY = "TEXT_"+name;
		final String DATE_KEY = "DATE_"+name;
		final String LANG_KEY = "LANG_"+name;
		
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(TEXT_KEY, text);
		edit.putLong(DATE_KEY, date.getTime());
		edit.putString(LANG_KEY, lang);
		edit.commit();
	}

	/**
	 * removes text, update date and language stored for given name.
	 * @param name
	 */
	final public void removeMessage(String name) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.remove("TEXT_"+name);
		edit.remove("DATE_"+name);
		edit.remove("LANG_"+name);
		edit.commit();
	}
	
	
	/**
	 * Returns true when updatedAt is strictly later than the stored date; an equal date is not
	 * stale. A missing text is first filled from the assets, so a never-downloaded name compares
	 * against the epoch.
	 */
	final public boolean isTextStale(String name, Date updatedAt) {
		final String TEXT_KEY = "TEXT_"+name;
		final String DATE_KEY = "DATE_"+name;
		
		if (!prefs.contains(TEXT_KEY)) { // currently no text for that name
			loadAsset(name);
		}

		final Date storedDate = new Date(prefs.getLong(DATE_KEY, epoch.getTime()));
		return updatedAt.after(storedDate);
	}
	
	
	final public boolean isTextStaleForLang(String name, Date updatedAt, String currentLanguage) {
		final String TEXT_KEY = "TEXT_"+name;
		final String DATE_KEY = "DATE_"+name;
		final String LANG_KEY = "LANG_"+name;
		
		if (!prefs.contains(TEXT_KEY)) { // currently no text for that name
			loadAsset(name);
		}

		final Date storedDate = new Date(prefs.getLong(DATE_KEY, epoch.getTime()));
		// Text without a stored language, such as text from loadAsset, is only stale by date.
		final String storedLanguage = prefs.getString(LANG_KEY, currentLanguage); // a missing language counts as the current one
		
		return updatedAt.after(storedDate) || !storedLanguage.equals(currentLanguage);
	}
	
	
	final public String getText(String name) {
		final String TEXT_KEY = "TEXT_"+name;
		if (!prefs.contains(TEXT_KEY)) { // currently no text for that name
			loadAsset(name);
		}
		
		// Null when the asset could not be read.
		return prefs.getString(TEXT_KEY, null);
	}

	

}
