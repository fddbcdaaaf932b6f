/*
 * Gathers device descriptors once at construction: the app version and base url from AppConfig, a
 * shortened OS label, a model label capped at 32 characters, the default locale and the stored
 * region. Session.getInstance() must already be set, or the region lookup fails. Each encoded
 * method URL-encodes one field as UTF-8 and returns the text "null" if that encoding is reported
 * unsupported.
 */
package com.obnomex.p4p;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public final class DeviceInfo
{
	public final String appName;
	public final String clientKey;
	public final String osVersion;
	public final String deviceModel;
	public final String locale;
	public final String countryCode;
	
	protected DeviceInfo()
	{
		this.appName = AppConfig.instance.appVersion;
		this.clientKey =  AppConfig.instance.getBaseUrl();

		App.getInstance().isOffline();
		App.getInstance().isKiosk();
		
		String system = "Android-" + AppConfig.getAndroidVersion();
		// Caps the label at 16 characters; a longer version string is cut, keeping "Android-" plus
		// the first 8 characters of the version.
		if (system.length() > 16) system = system.substring(0, 16);
		
		this.osVersion = system;
		
		String suffix = ";" + AppConfig.getScreenQualifier();
		String model = Build.MODEL;
		// Leaves room for the suffix. With a 6-character suffix and a 7-character model, maxlen is
		// 26, the model grows to 13 and free is 19, so a 6-character manufacturer is prefixed
		// whole, giving 20 characters.
		int maxlen = 32 - suffix.length();
		if(model.length() < maxlen)
		{
			model += suffix;
			int free = 32 - model.length();
			if(free > Build.MANUFACTURER.length())
			{
				model = Build.MANUFACTURER + ";" + model;
			}
			else if(free > 3)
			{
				// Takes free-1 manufacturer characters plus the separator, so the result is
				// exactly 32 long; with 3 or fewer free characters no manufacturer is added.
				model = Build.MANUFACTURER.substring(0, free - 1) + ";" + model;
			}
		}
		else model = model.substring(0, maxlen) + suffix;
		this.deviceModel = model;	
		this.locale = Locale.getDefault().toString();
		// Falls back to "de" when no region is stored.
		this.countryCode = Session.getInstance().getString(Session.REGION, "de");
	}


	public final String encodedAppName()
	{
		String ret;

		try
		{
			ret = java.net.URLEncoder.encode(appName, "UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
			ret = "null";
		}

		return ret;
	}

	public final String encodedClientKey()
	{
		String ret;

		try
		{
			ret = java.net.URLEncoder.encode(clientKey, "UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
			ret = "null";
		}

		return ret;
	}

	public final String encodedOsVersion()
	{
		String ret;

		try
		{
			ret = java.net.URLEncoder.encode(osVersion, "UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
			ret = "null";
		}

		return ret;
	}

	public final String encodedDeviceModel()
	{
		String ret;

		try
		{
			ret = java.net.URLEncoder.encode(deviceModel, "UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
			ret = "null";
		}

		return ret;
	}

	public final String encodedLocale()
	{
		String ret;

		try
		{
			ret = java.net.URLEncoder.encode(locale, "UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
			ret = "null";
		}

		return ret;
	}

	public final String encodedCountryCode()
	{
		String ret;

		try
		{
			ret = java.net.URLEncoder.encode(countryCode, "UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
			ret = "null";
		}

		return ret;
	}
}
