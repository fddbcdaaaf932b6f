/*
 * A keyed per-account settings store built on SecureSettings, plus static device, locale and
 * network helpers. getInstance returns null until init has run. init derives a device id from the
 * Wi-Fi MAC and, when the account or device changes, builds a Session whose file name and key come
 * from the account id, device id and uid, then opens the matching AppDataCache. Setting the app or
 * SSO id saves at once and, on a real change, may swap the CloudManager instance and posts an
 * EventBus event. The static macAddress and deviceHash caches live as long as the process.
 */
package com.obnomex.p4p;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.appconfig.AppDataCache;
import com.obnomex.p4p.appconfig.ProductGroup;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.paylib.PaymentManager;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.SecureSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Session extends SecureSettings
{
	/**
	 * Integer keys for values kept through getString and putString; init also uses key 201 for the
	 * device id.
	 */
	public static final int SSO_ID = 15;
	public static final int APP_ID = 11;
	public static final int REGION = 1;
	
	private String userId;
	private String accountId;
	private String language;
	private String cachedId;
	private String region;
	
	private static Session instance = null;
	/**
	 * Languages getLanguage2 accepts; anything else maps to defaultLanguage.
	 */
	private static String[] languages = new String[] {"de", "en", "fr", "cs", "es", "pl", "tr"};
	private static String defaultLanguage = "de";
	
	/**
	 * Cleared by startSync and set from each NetworkCallback result; isReady reads it, and the
	 * atomic type makes writes from the callback visible to other threads.
	 */
	static AtomicBoolean  networkFlag = new AtomicBoolean (true);
	
	private Calendar calendar;
	
	/**
	 * Once set non-null, macAddress short-circuits every later lookup; deviceHash is filled only
	 * by the fallback paths and feeds getDisplayId.
	 */
	private static String macAddress = null;
	private static String deviceHash = null;
	
    /**
     * Private, so init is the only way to create a Session; load() runs last, after every field
     * has its default.
     */
    private Session(String name, byte[] key)
    {
        super(App.getInstance().getApplicationContext(), name, key);
        System.currentTimeMillis();
        this.language = "de";
        this.cachedId = null;
        this.region = AppConfig.instance.fallbackUrl;
        this.calendar = Calendar.getInstance();
        load();
    }
    
	public static Session getInstance()
	{
		return instance;
	}
	
	public final void setRegion(String region)
	{
		this.region = region;
	}
	
	/**
	 * A change counts only when both ids are non-null and differ ignoring case; storing the first
	 * id over null posts nothing.
	 */
	public final void setAppId(String appId)
	{
		String previous = getString(APP_ID, null);
		putString(APP_ID, appId);
		save();
		
		if(appId != null && previous != null && !previous.equalsIgnoreCase(appId))
		{
			App.getInstance();
			if(AppConfig.analyticsEnabled) CloudManager.swapInstance();
			EventBus.post("evAppIdChanged", appId);
			App.notifyDocAccessUpdated();
		}
	}
	
	/**
	 * Computed once per Session and kept in cachedId. A null MAC becomes the text "null" in the
	 * concatenation, so an id is still produced.
	 */
	public final String getDeviceId()
	{
		App.getInstance().isOffline();
		if(cachedId == null) 
		{
			Context context = App.getInstance().getApplicationContext();
			String mac = getWifiMac(context) + AppConfig.instance.defaultBaseUrl;
			cachedId = md5(mac);
		}
		
		return cachedId;
	}
	
	public static String getAndroidId(Context context)
	{
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * Unlike setAppId, a change to or from null counts and comparison is case-sensitive: null to
	 * "x" and "x" to null post evSsoIdChanged, while "x" to "x" and null to null do not.
	 */
	public final void setSsoId(String ssoId)
	{
		String previous = getString(SSO_ID, null);
		putString(SSO_ID, ssoId);
		save();
		
		if((ssoId != null || previous != null) && ((ssoId == null || !ssoId.equals(previous))))
		{
			App.getInstance();
			if(AppConfig.analyticsEnabled) CloudManager.swapInstance();
			EventBus.post("evSsoIdChanged", ssoId);
		}
	}
	
	/**
	 * Adds the hash in parentheses only when a fallback lookup has set deviceHash.
	 */
	public final String getDisplayId()
	{
		return deviceHash == null ? getDeviceId() : getDeviceId() + " ( " + deviceHash + " )";
	}
	
	public static String getWifiMac(Context context)
	{
		WifiManager mgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		String mac = getMacAddress2(mgr);
		boolean enabled = mgr.isWifiEnabled();
		// Counts down from 50 with a 50 ms sleep before each read, so the wait is at most about
		// 2.5 s; it stops early once an address appears, and the result may still be null.
		int bc = 50;
		
		// temporarily switch Wi-Fi on so the address can be read, then restore the previous state
		if(mac == null && mgr.setWifiEnabled(true))
		{
			do
			{
				--bc;
				try { Thread.sleep(50);	} catch (Exception e) {}
				mac = getMacAddress2(mgr);
			}
			while(mac == null && bc > 0);
			
			mgr.setWifiEnabled(enabled);
		}
		
		return mac;
	}
	
	/**
	 * Returns the cached address when one exists. Otherwise it uses the address Wi-Fi reports,
	 * unless the fallback path applies. That path tries the sysfs file, then the wlan0 interface,
	 * and prefers a form for which a settings file already exists.
	 */
	private static String getMacAddress2(WifiManager mgr)
	{
		if(macAddress != null)
			return macAddress;
		
		String mac = null;
		
		try
		{
			mac = mgr.getConnectionInfo().getMacAddress();

			// API level 23 and up always take the fallback path.
			boolean marsh = Build.VERSION.SDK_INT > 22;
			
			// On older levels, a null reported address throws here and the catch returns null
			// without caching.
			if(marsh || mac.equalsIgnoreCase("02:00:00:00:00:00"))
			{
				String fileData = readWlanMacFile();
				String hashId = null;
				
				if(fileData != null)
				{
					hashId = resolveFromFile(fileData);
				}
				// mac now holds the file match or null; the interface lookup below may still
				// replace it.
				mac = hashId;
				
				if(hashId != null)
				{
					macAddress = hashId;
					return hashId;
				}

				String wlanMac = getWlanMac();
				
				if(wlanMac != null)
				{
					fileData = wlanMac;
					hashId = mac = resolveFromFile(wlanMac);
				}
				
				// No existing settings file matched, so the raw text is used anyway. fileData is
				// the interface text when one was found, else the sysfs text. It is upper-cased if
				// the manufacturer contains "samsung" and lower-cased otherwise, and deviceHash is
				// built from the opposite case.
				if(hashId == null && fileData != null)
				{
					String maker = Build.MANUFACTURER;
					
					if(maker != null && maker.toLowerCase().contains("samsung"))
					{
						mac = fileData.toUpperCase();
						deviceHash = md5(mac.toLowerCase() + AppConfig.instance.defaultBaseUrl);
					}
					else
					{
						mac = fileData.toLowerCase();
						deviceHash = md5(mac.toUpperCase() + AppConfig.instance.defaultBaseUrl);
					}
				}
			}
			// A null stored here does not count as cached, so the next call queries again.
			macAddress = mac;
		}
		catch(Exception e)
		{
			mac = null;
		}
		
		return mac;
	}
	
	/**
	 * Tries the lower-case form, then the upper-case form; the first whose settings file, named
	 * the same way init names a Session file, opens successfully wins. deviceHash becomes the MD5
	 * of the opposite case plus defaultBaseUrl, and null is returned when neither file exists.
	 */
	private static String resolveFromFile(String fileData)
	{
		String hashId = null;
		
		PaymentManager pm = PaymentManager.getInstance();
		// Without a PaymentManager, a fixed placeholder text stands in for the account uid in the
		// file name.
		String uid = pm == null ? "NULL_ACCOUNT_UID" : PaymentManager.getInstance().getAccountUid();
		
		try
		{
			String mac = fileData.toLowerCase();
			String settingsName = settingsFileName(uid, mac);
			App.getInstance().openFileInput(settingsName).close();
			hashId = mac;
			deviceHash = md5(mac.toUpperCase() + AppConfig.instance.defaultBaseUrl);
		}
		catch(Throwable e) {}
		
		if(hashId == null)
		{
			try
			{
				String mac = fileData.toUpperCase();
				String settingsName = settingsFileName(uid, mac);
				App.getInstance().openFileInput(settingsName).close();
				hashId = mac;
				deviceHash = md5(mac.toLowerCase() + AppConfig.instance.defaultBaseUrl);
			}
			catch(Throwable e) {}
		}
		
		return hashId;
	}
	
	/**
	 * Returns null if there is no wlan0, it has no hardware address, or any lookup step throws.
	 */
	private static String getWlanMac()
	{
		try
		{
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			
			for (NetworkInterface intf : interfaces)
			{
				String name = intf.getName();
				
				if(name.equalsIgnoreCase("wlan0"))
				{
					byte[] macBytes = intf.getHardwareAddress();
					if (macBytes == null) return null;

					StringBuilder res1 = new StringBuilder();
					for (byte b : macBytes)
					{
						res1.append(String.format("%02X:", b));
					}

					if (res1.length() > 0)
					{
						res1.deleteCharAt(res1.length() - 1);
					}

					// Six bytes give 6*3-1 = 17 characters, so the cut keeps the whole address; a
					// shorter address makes substring throw, which the catch turns into null.
					String mac = res1.toString().toLowerCase().substring(0, 17);
					
					return mac;
				}
			}
		}
		catch(Exception e) {}
		
		return null;
	}
	
	
	/**
	 * A missing file gives null; a null or too-short line throws a runtime error that escapes to
	 * getMacAddress2, whose catch returns null.
	 */
	private static String readWlanMacFile() {
		String nm = null;
		try {
			BufferedReader br = new BufferedReader( new FileReader("/sys/class/net/wlan0/address"));
			 nm = br.readLine();
            nm=nm.substring(0,17);
			br.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}


		return nm;
	}
	public final String getAppId()
	{
		return getString(APP_ID, null);
	}
		
	/**
	 * Any null part appears as the text "null" before hashing.
	 */
	private static String settingsFileName(String uid, String deviceId)
	{
		return md5(uid + deviceId + ".settings");
	}
	
	/**
	 * Hashes the bytes in the platform default charset and returns lower-case hex, each byte
	 * padded to two digits (0x0a becomes "0a"); null comes back only if MD5 is unavailable.
	 */
	public static String md5(String s)
	{
	    try
	    {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();
	        
	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (int i = 0; i < messageDigest.length; i++)
	        {
	        	String hs = Integer.toHexString(0xFF & messageDigest[i]);
	        	while(hs.length() < 2) hs = "0" + hs;
	            hexString.append(hs);
	        }
	        
	        return hexString.toString();
	        
	    }
	    catch(NoSuchAlgorithmException e)
	    {
	    }
	    
	    return null;
	}
	
	/**
	 * Builds a new Session when none exists, the account id differs, or a non-null device id
	 * differs from the stored one; a null device id alone never forces a rebuild. The user agent
	 * is cleared first, and the key is derived from accId + uid. Returns true only when a new
	 * instance was made.
	 */
	public static boolean init(Context context, String accId, String uid)
	{
		String devId = getWifiMac(context);
		
		if(instance == null || !instance.accountId.equals(accId) || (devId != null && instance.userId != null && !instance.userId.equals(devId)))
		{
			AppConfig.instance.clearUserAgent();
			String folder = Session.settingsFileName(accId, devId);
			byte[] localKey = AppConfig.instance.deriveKey1(accId + uid);
			instance = new Session(folder, localKey);
			instance.accountId = accId;
			instance.userId = devId;
			instance.putString(201, devId);
			AppDataCache.open(accId + devId + ".p4pcache", "de", AppConfig.instance.deriveKey1(accId + uid));
			return true;
		}
		
		return false;
	}
	
	// Swiss products list the Swiss server first
	public static String[] getBaseUrls(ProductGroup group)
	{
		String country = group.getProperties().getPrintCountry();
		// The country match ignores case, and a null print country gets the fallbackUrl-first
		// order.
		return country != null && country.equalsIgnoreCase("ch")
				? new String[] {AppConfig.instance.updateUrl, AppConfig.instance.fallbackUrl}
				: new String[] {AppConfig.instance.fallbackUrl, AppConfig.instance.updateUrl};
	}
	
	/**
	 * Keeps the app id across a reset only if it is exactly 10 characters long; any other value is
	 * lost with the rest.
	 */
	@Override
	public final synchronized void reset()
	{
		String appId = getString(APP_ID, null);
		super.reset();
		
		if(appId != null && appId.length() == 10)
		{
			putString(APP_ID, appId);
		}
	}
	
	/**
	 * "cz" gives "cs_CZ", while an unknown code such as "fr" or a missing region gives "de_DE".
	 */
	public final String getLocaleCode()
	{
		String code = getString(REGION, "de");
		if(code.equals("de")) return "de_DE";
		else if(code.equals("ch")) return "de_CH";
		else if(code.equals("at")) return "de_AT";
		else if(code.equals("cz")) return "cs_CZ";
		else if(code.equals("es")) return "es_ES";
		else if(code.equals("pl")) return "pl_PL";
		else if(code.equals("tr")) return "tr_TR";
		else return "de_DE";
	}
	
	/**
	 * An empty language gives "de"; "en" stays "en", while "it" is not in the list and becomes
	 * "de".
	 */
	public static String getLanguage2()
	{
    	String country = Locale.getDefault().getLanguage();

    	if(country == null || country.length() == 0) country = defaultLanguage;
    	else if(country.equals("ca")) country = "es"; // Catalan falls back to Spanish
    	
    	for(int i = 0; i < languages.length; ++i)
    		if(languages[i].equals(country))
    			return country;
    	
    	return defaultLanguage;
	}
	
	/**
	 * Returns the first line of the card's CID file, or null if it cannot be read.
	 */
	public static String getSdCardCid()
	{
		String val = null;
		
		try
		{
			File file = new File("/sys/block/mmcblk0/device/cid");
			BufferedReader reader = new BufferedReader(new FileReader(file));
			val = reader.readLine();
		}
		catch(Throwable t) {}
		
		return val;
	}
	
	public static String getOsVersion()
	{
		return Build.VERSION.RELEASE;
	}
	
	public static String getDeviceModel()
	{
		return Build.MODEL;
	}
	
	/**
	 * True only when an active network exists and reports itself both connected and available;
	 * each call clears and rebuilds the static log text.
	 */
	public static boolean isNetworkAvailable()
	{
		ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		
		boolean netResult;
		
		log.setLength(0);
		
		log("NI: " + (netInfo == null ? "NULL" : "OK"));
		
		if(netInfo != null)
		{
			log("Available: " + netInfo.isAvailable());
			log("isConnected: " + netInfo.isConnected());
			log("isConnecting: " + netInfo.isConnectedOrConnecting());
		}
		
		netResult = (netInfo != null && netInfo.isConnected() && netInfo.isAvailable());
		log("netResult: " + netResult);
        
        return netResult;
	}
		
	/**
	 * Returns the package's versionName, or an empty string when the lookup fails.
	 */
	public static String getAppVersion(Context ctx)
	{
        String version = "";
        PackageManager manager = ctx.getPackageManager();
        
        try
        {
            PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
            version = info.versionName;	
        }
        catch (PackageManager.NameNotFoundException e)
        {
        	e.printStackTrace();
        }
        
        return version;
	}
	
	/**
	 * Returns whatever App.currentDate() gives; no stored time is read.
	 */
	public static Date getInstallDate()
	{
		return App.getInstance().currentDate();
	}
	
	/**
	 * Clears the flag before scheduling, so isReady stays false until a NetworkCallback result
	 * arrives.
	 */
	public static void startSync(String urlPrefix)
	{
		networkFlag.set(false);
		HttpHelper.schedulePoll(urlPrefix, true, new NetworkCallback());
	}
	
	public static boolean isReady()
	{
		return networkFlag.get();
	}
	
	/**
	 * Diagnostic text rebuilt by isNetworkAvailable; it is never trimmed except by that reset.
	 */
	private static StringBuffer log = new StringBuffer();
	
	private static void log(String s)
	{
		log.append(s);
		log.append('\n');
	}
}
