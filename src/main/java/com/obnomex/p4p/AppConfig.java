/*
 * Holds app-wide settings: static flags and defaults shared by the whole app, plus per-instance
 * values that are fixed in the constructor, such as URLs, key strings, prefixes and time spans.
 * deriveKey1, deriveKey2 and deriveKey3 each pass one stored key string and a caller's string
 * through mixBytes to get a repeatable 16-byte array. getUserAgent builds a one-line description
 * from the platform name, the version, the Android release, the screen size and density, the
 * locale, the device maker and model, and Session's device id, then caches it until
 * clearUserAgent. getScreenQualifier classifies the screen with its own dpi cut-offs.
 */
package com.obnomex.p4p;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.obnomex.common.Layouts;
import com.obnomex.common.LibraryInfo;
import com.obnomex.p4p.appconfig.ProductDetails;
import com.obnomex.paylib.PaymentManager;
import com.obnomex.paylib.billing.InAppBilling;

import java.text.SimpleDateFormat;

@SuppressWarnings("ALL")
public final class AppConfig
{

    public static final int libraryCode = LibraryInfo.libraryCode;

    public static int maxRetries = 10;

    public static boolean
            dataLoaded = false,
            updateRequired = false,
            purchasesRestored = false,
            trialActive = false,
            syncInProgress = false,
            offlineMode = false,
            paymentEnabled = false,
            logEnabled = false,
            analyticsEnabled = false,
            showDialogs = false,
            verboseLogging = false,
            skipNetwork = false,
            usePaylib = false,
            refreshSessionOnInit = false;

    /**
     * Both layout defaults come from Layouts.defaultLayout; connectTimeoutMs is 60,000 ms, one
     * minute.
     */
    public static int defaultLayout = Layouts.defaultLayout, fallbackLayout = Layouts.defaultLayout, connectTimeoutMs = 60000;
    public static String preferencesName = "defaultAppPreferences";
    public static ProductDetails sessionHolder;
    public static AppConfig instance = null;

    public static final SimpleDateFormat dateFormatDashes = new SimpleDateFormat("dd-MM-yyyy"), dateFormatDots = new SimpleDateFormat("dd.MM.yyyy"), isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public static String fileNamePattern = ".*yyyy_MM_dd.*";
    public static int cacheVersion = 1;

    public boolean stickyFlag = false;

    public String appName, buildNumber, releaseName, udidSuffix = "";

    // GCM sender id for the push registration (pushlib.PushService); set by the app, null = no push.
    public String gcmSenderId;

    public int versionCode;

    // Values of the purchase confirmation's status flag (Constants.Response.statusFlagKey) that
    // count as an active subscription.
    public String activeTypePrimary = "active", activeTypeSecondary = "trial";

    // Set by appconfig.AppConfig when the server's main config is parsed.
    public int companyId;

    public String coverBigUrlFormat, coverUrlFormat, fileUrlFormat;

    /**
     * When this is null or empty, getBaseUrl returns defaultBaseUrl; it is set through
     * setOverrideBaseUrl.
     */
    private String overrideBaseUrl = null;

    private boolean sessionActive = false;

    private byte[] cachedKey1 = null, cachedKey2 = null, cachedKey3 = null;

    /**
     * cachedUserAgent holds the string built by getUserAgent until clearUserAgent resets it to
     * null.
     */
    private String cachedUserAgent = null, cachedValue = null;

    /**
     * Each of these is set once in the constructor; fallbackUrl and updateUrl are never null
     * afterwards, and companiesUrl is derived from serverUrl.
     */
    public final String appVersion, platformName, defaultBaseUrl, key1, key2, key3, apiKey, apiSecret, couponPrefix, serverUrl, companiesUrl, updateUrl, fallbackUrl, restoredAboPrefix;

    public final SimpleDateFormat dateTimeFormat;

    public final long sessionTimeoutMs, cacheMaxAgeMs, weekMs;

    public AppConfig(String defaultBaseUrl, String name, String platform, String key1, String apiKey, String apiSecret, String serverUrl, int sessionTimeoutSeconds, String fallbackUrl, String updateUrl, String key2, String key3, String abo_prefix, String couponPrefix)
    {
        appVersion = name;
        platformName = platform;
        this.defaultBaseUrl = defaultBaseUrl;
        this.key1 = key1;
        this.key2 = key2;
        this.key3 = key3;
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        // The product is computed in int before it is widened to long, so 1800 seconds gives
        // 1,800,000 ms, but values above 2,147,483 seconds overflow.
        sessionTimeoutMs = sessionTimeoutSeconds * 1000;
        this.couponPrefix = "COUPON-";
        // A null abo_prefix falls back to "Restored-Abo-".
        restoredAboPrefix = abo_prefix == null? "Restored-Abo-": abo_prefix;
        this.serverUrl = serverUrl;
        // This is plain concatenation with no slash handling, so a serverUrl that ends in "/"
        // gives a double slash before "pdf".
        companiesUrl = this.serverUrl + "/pdf/companies_v2.json";
        this.fallbackUrl = fallbackUrl == null? "": fallbackUrl;
        this.updateUrl = updateUrl == null? "": updateUrl;
        dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // 12 hours is 43,200,000 ms and the week below is 604,800,000 ms; both fit in int before
        // widening.
        cacheMaxAgeMs = 12 * 60 * 60 * 1000;
        weekMs = 7 * 24 * 60 * 60 * 1000;
    }

    public static String getAppVersion(Context context)
    {
        // This is returned unchanged if the package lookup throws.
        String version = "0.0.0";
        try
        {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pi.versionName;
        } catch(Throwable t)
        {
            Log.e("getAppVersion", "Error", t);
        }

        return version;
    }

    // Derives a 16-byte value by mixing the bytes of both strings
    private static byte[] mixBytes(String left, String right, int count)
    {
        // getBytes uses the platform default charset, so non-ASCII characters change the byte
        // arrays and therefore the result.
        byte[] lb = left.getBytes(), rb = right.getBytes();
        // lPos starts at lCount % 7 and walks forward, rPos starts at the right string's last byte
        // and walks backward, and dPos starts at slot 5; all three wrap around. Both strings must
        // be non-empty, because the first step (slot 5, action 2) reads both arrays.
        int lCount = lb.length, rCount = rb.length, lPos = lCount % 7, rPos = rCount - 1, dPos = 5, SIZE = 16;
        byte[] tmp = new byte[SIZE];
        // The 80 steps visit each of the 16 slots five times. With a 10-byte left string, step one
        // adds lb[3] minus the right string's last byte to tmp[5], step two XORs tmp[6] with
        // lb[4], and step three XORs tmp[7] with the right string's second-to-last byte.
        for(int i = 0; i < 5 * SIZE; i++)
        {
            // The operation depends on the slot index, not on the step number, so a given slot
            // always gets the same kind of mixing.
            int action = dPos % 3;
            switch(action)
            {
                case 0:
                    tmp[dPos] = (byte)(tmp[dPos] ^ lb[lPos]);
                    break;
                case 1:
                    tmp[dPos] = (byte)(tmp[dPos] ^ rb[rPos]);
                    break;
                case 2:
                    // The result is cast back to byte, so the sum wraps modulo 256.
                    tmp[dPos] = (byte)(tmp[dPos] + lb[lPos] - rb[rPos]);
                    break;
            }
            rPos--;
            if(rPos < 0) rPos = rCount - 1;
            lPos++;
            if(lPos >= lCount) lPos = 0;
            dPos++;
            if(dPos >= SIZE) dPos = 0;
        }

        return tmp;
    }

    public static String getAndroidVersion()
    {
        return Build.VERSION.RELEASE;
    }

    public static String getPlatform()
    {
        App.getInstance();
        return App.isOffline()? "android": "android";
    }

    public static boolean isPaylibActive()
    {
        // instanceof is false for a null manager, so this stays false until the PaymentManager
        // singleton is an InAppBilling.
        return usePaylib && PaymentManager.getInstance() instanceof InAppBilling;
    }

    public static String getScreenQualifier()
    {
        // This masks out the size bits of screenLayout. The dpi cut-offs below (140, 180, 260,
        // 340) fall between the standard density values.
        int sz = App.getInstance().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        DisplayMetrics displayMetrics = App.getInstance().getResources().getDisplayMetrics();
        final int dpi = displayMetrics.densityDpi;

        switch(sz)
        {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                // Above 260 dpi every size bucket reports an "xlarge-" prefix, so a normal screen
                // at 320 dpi gives "xlarge-xhdpi".
                return (dpi <= 140)? "small-ldpi": (dpi <= 180)? "small-mdpi": (dpi <= 260)? "small-hdpi": (dpi <= 340)? "xlarge-xhdpi": "xlarge-xxhdpi";

            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return (dpi <= 140)? "normal-ldpi": (dpi <= 180)? "normal-mdpi": (dpi <= 260)? "normal-hdpi": (dpi <= 340)? "xlarge-xhdpi": "xlarge-xxhdpi";

            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return (dpi <= 140)? "large-ldpi": (dpi <= 180)? "large-mdpi": (dpi <= 260)? "large-hdpi": (dpi <= 340)? "xlarge-xhdpi": "xlarge-xxhdpi";

            // 0x04 is the value of Configuration.SCREENLAYOUT_SIZE_XLARGE.
            case 0x04: // xlarge
                return (dpi <= 140)? "xlarge-ldpi": (dpi <= 180)? "xlarge-mdpi": (dpi <= 260)? "xlarge-hdpi": (dpi <= 340)? "xlarge-xhdpi": "xlarge-xxhdpi";
        }

        // This is reached for SCREENLAYOUT_SIZE_UNDEFINED or any other size value.
        return "unknown screen";
    }

    public final String getBaseUrl()
    {
        // Setting the override to null or "" restores the default.
        return (overrideBaseUrl == null || overrideBaseUrl.length() == 0)? defaultBaseUrl: overrideBaseUrl;
    }

    public final void setOverrideBaseUrl(String baseUrl)
    {
        overrideBaseUrl = baseUrl;
    }

    public final void setSessionActive(boolean active)
    {
        sessionActive = active;
    }

    public final boolean isSessionActive()
    {
        return sessionActive;
    }

    public final byte[] deriveKey1(String udid)
    {
        // Each deriveKey method mixes its own stored key with the argument, so the same inputs
        // always give the same 16 bytes; a null key or an empty string throws inside mixBytes.
        return mixBytes(key1, udid, 16);
    }

    public final String getVersion()
    {
        String version = "0.0.0";
        try
        {
            version = appVersion;
        } catch(Throwable t)
        {
            Log.e("getAppVersion", "Error", t);
        }

        return version;
    }

    public final byte[] deriveKey2(String ts)
    {
        return mixBytes(key2, ts, 16);
    }

    public final byte[] deriveKey3(String input)
    {
        return mixBytes(key3, input, 16);
    }

    public final void clearUserAgent()
    {
        cachedUserAgent = null;
    }

    public final String getUserAgent()
    {
        // The string is built once and reused until clearUserAgent, so later changes to locale,
        // screen or device id don't appear until then.
        if(cachedUserAgent != null)
        {
            return cachedUserAgent;
        } else
        {
            // The result has the form "<platform> <version> (Android
            // <release>;<size>-<density>;<locale>;<manufacturer> / <model>) - <udid>".
            StringBuilder sb = new StringBuilder(platformName);
            sb.append(' ');
            sb.append(appVersion);
            sb.append(' ');
            App.getInstance();
            App.isOffline();
            sb.append('(');
            sb.append("Android ");
            sb.append(Build.VERSION.RELEASE);
            sb.append(';');

            int sz = App.getInstance().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            DisplayMetrics displayMetrics = App.getInstance().getResources().getDisplayMetrics();
            // An unmatched size appends nothing, so that segment then starts with '-'.
            switch(sz)
            {
                case Configuration.SCREENLAYOUT_SIZE_SMALL:
                    sb.append("small");
                    break;

                case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                    sb.append("normal");
                    break;

                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                    sb.append("large");
                    break;

                case 0x04: // xlarge
                    sb.append("xlarge");
                    break;
            }
            sb.append('-');
            final int dpi = displayMetrics.densityDpi;
            // These density cut-offs (120/160/240) differ from getScreenQualifier's, so a normal
            // screen at 320 dpi shows as "normal-xhdpi" here.
            sb.append(dpi <= 120? "ldpi": (dpi <= 160)? "mdpi": (dpi <= 240)? "hdpi": "xhdpi");
            sb.append(';');
            sb.append(App.getInstance().getResources().getConfiguration().locale.toString());
            sb.append(';');
            sb.append(android.os.Build.MANUFACTURER + " / " + android.os.Build.MODEL);
            sb.append(") - ");
            // This falls back to "unknown udid" when there is no Session, or when its device id is
            // null or empty.
            String udid = Session.getInstance() == null? null: Session.getInstance().getDeviceId();
            if(udid != null && udid.length() > 0) sb.append(udid);
            else sb.append("unknown udid");
            cachedUserAgent = sb.toString();
            return cachedUserAgent;
        }
    }

}
