/*
 * Parses one app's configuration JSON object into typed fields and exposes them through getters.
 * The entry points are fromJson, for a single object, and findByAppId, which picks the matching
 * element from an array. Both hand the object to parse, which fills the fields in one pass and
 * keeps the source text as rawJson. Parsing also changes the shared
 * com.obnomex.p4p.AppConfig.instance: it sets the company id, the cover and file URL formats and
 * the session-active flag, and it reads serverUrl and getVersion from that instance, so the
 * instance must be set up before any parse. AppDataCache.save persists a config as its raw JSON
 * text.
 */
package com.obnomex.p4p.appconfig;

import com.obnomex.p4p.App;

import java.io.DataOutput;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppConfig implements BinaryWritable {
    private String downloadsReportUrl = null;
    private String richmediaIconsZipModified;
    private String richmediaIconsZipUrl;
    private String avTemplateZipModified;
    /**
     * Milliseconds of avTemplateZipModified parsed with the "yyyy-MM-dd HH:mm:ss" pattern; stays 0
     * when that key is missing or not in the pattern.
     */
    private long avTemplateZipModifiedTime = 0L;
    private String avTemplateZipUrl;
    /**
     * Exact text the object was parsed from: the caller's string for fromJson, or the matched
     * element re-serialized by toString for findByAppId.
     */
    private String rawJson;
    private boolean inAppMsg;
    private String inAppMessages;
    private String inAppMessagesConfirm;
    private String akamaiUrl;
    private AppMessages helloMessages;
    private String advertisementsJson;
    private String advertisementsJsonUpdate;
    private Date advertisementsUpdateDate;
    private String appId;
    private String categoriesJson;
    private String categoriesJsonUpdate;
    private Date categoriesUpdateDate;
    private String avCategoriesJsonUpdate;
    private Date avCategoriesUpdateDate;
    private String pdfCategoriesJsonUpdate;
    private Date pdfCategoriesUpdateDate;
    private String pdfCategoriesJson;
    private int companyId;
    private String companyName;
    private String couponCheck;
    private String crashReportUrl;
    private String appIdUrl;
    private String registerDeviceUrl;
    private String unregisterDeviceUrl;
    private String resetAppIdUrl;
    private String setResetFlagUrl;
    private String minVersion;
    private String paymentsBuyV2;
    private String paymentsList;
    private String paymentsProbeAbo;
    private Date pdfPlacesUpdateDate;
    private String productsJson;
    private String productsJsonUpdate;
    private Date productsUpdateDate;
    private String pubPdfPlacesJson;
    private String pubPdfPlacesJsonZip;
    private String pushServerUrl;
    private boolean ratePopup;
    private String minAndroidAppVersion;
    private String minKindleAppVersion;
    private String minBlackberryAppVersion;
    private String settings;
    /**
     * Null when settings is missing or is not a JSON object, because PlatformSettings.create
     * returns null on a parse failure.
     */
    private PlatformSettings platformSettings;
    private String appStoreLink;
    private String androidStoreLink;
    private String kindleStoreLink;
    private String blackberryStoreLink;
    private String pdfPlacesJsonUpdate = null;
    /**
     * Key-to-address map from feedbackEmailAndroid, or from feedbackEmail when the Android key is
     * absent; after parse it is empty rather than null when neither key exists.
     */
    private HashMap<String, String> feedbackEmails = null;
    private int renderTimeout;
    private int topTitleLimit;
    private String updateText = null;
    private String impressumUrl = null;
    private String impressumModified = null;
    private String androidPricesCsvModified;
    private String androidPricesCsvUrl;
    private String privacyUrl = null;
    private String privacyModified = null;
    /**
     * Free-form string pairs from the optional parameters object; parse always creates the map,
     * possibly empty, so the lookup getters return null for a missing key instead of failing.
     */
    private HashMap<String, String> parameters = null;
    private String externalAbo = null;
    /**
     * Holds one CountryPdfPlace per key of countryPdfPlaceJSON; it is filled by the country loop
     * in parse.
     */
    private HashMap<String, CountryPdfPlace> countryPdfPlaces;
    private String jtsvAboServerUrl;

    /**
     * Scans the array in order and parses the first object whose appId equals the argument, so a
     * duplicate appId later in the array is ignored. Returns null for an empty array, for no match
     * or for a null appId. An element that is not an object, or a matched object missing a
     * required key, throws JSONException instead.
     */
    public static AppConfig findByAppId(String content, String appId) throws JSONException {
        JSONArray array = new JSONArray(content);

        for (int i = 0; i < array.length(); ++i) {
            JSONObject jo = array.getJSONObject(i);
            if (jo.has("appId") && jo.getString("appId").equals(appId)) {
                // Passes the element's own serialized text as rawJson, not the whole array, so
                // only this app's configuration is kept and later cached.
                AppConfig config = parse(jo, jo.toString());
                return config;
            }
        }

        return null;
    }

    /**
     * Required keys are read with getString/getInt and throw JSONException when absent, which
     * aborts the whole parse; optional keys use has/opt with the defaults shown. Parsing also
     * writes company-wide URL formats into the shared p4p.AppConfig instance.
     */
    private static AppConfig parse(JSONObject jo, String json) throws JSONException {
        // Each *Update string is parsed with this pattern. An unparseable or empty value falls
        // back to new Date(0), the epoch, so these date fields are never null after parse.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        AppConfig config = new AppConfig();
        config.rawJson = json;
        config.countryPdfPlaces = new HashMap();
        config.advertisementsJson = jo.getString("advertisementsJSON");
        config.advertisementsJsonUpdate = jo.getString("advertisementsJSONUpdate");

        try {
            config.advertisementsUpdateDate = dateFormat.parse(config.advertisementsJsonUpdate);
        } catch (Throwable ex) {
            config.advertisementsUpdateDate = new Date(0L);
        }

        config.appId = jo.getString("appId");
        config.categoriesJson = jo.getString("categoriesJSON");
        config.categoriesJsonUpdate = jo.getString("categoriesJSONUpdate");

        try {
            config.categoriesUpdateDate = dateFormat.parse(config.categoriesJsonUpdate);
        } catch (Throwable ex) {
            config.categoriesUpdateDate = new Date(0L);
        }

        config.pdfCategoriesJson = jo.getString("pdfCategoriesJSON");
        config.pdfCategoriesJsonUpdate = jo.getString("pdfCategoriesJSONUpdate");

        try {
            config.pdfCategoriesUpdateDate = dateFormat.parse(config.pdfCategoriesJsonUpdate);
        } catch (Throwable ex) {
            config.pdfCategoriesUpdateDate = new Date(0L);
        }

        // Unlike the other catalog keys this one is optional; optString yields an empty string
        // when the key is absent, which fails the date parse and gives the epoch.
        config.avCategoriesJsonUpdate = jo.optString("avCategoriesJSONUpdate");

        try {
            config.avCategoriesUpdateDate = dateFormat.parse(config.avCategoriesJsonUpdate);
        } catch (Throwable ex) {
            config.avCategoriesUpdateDate = new Date(0L);
        }

        config.companyId = jo.getInt("companyId");
        // The company id must reach the shared instance before the three format strings below,
        // which read it back. Example: with serverUrl S and companyId 7, coverUrlFormat becomes S
        // + "/pdf/published/company/7/pdfplace/%d/pages/%d/pdf-%d-page-0-cover.jpg", with three %d
        // slots still to fill. These writes happen before the remaining required keys are read, so
        // a parse that throws later still leaves the shared instance updated.
        com.obnomex.p4p.AppConfig.instance.companyId = config.companyId;
        com.obnomex.p4p.AppConfig.instance.coverBigUrlFormat = com.obnomex.p4p.AppConfig.instance.serverUrl + "/pdf/published/company/" + com.obnomex.p4p.AppConfig.instance.companyId + "/pdfplace/%d/pages/%d/pdf-%d-page-0-cover-big.jpg";
        com.obnomex.p4p.AppConfig.instance.coverUrlFormat = com.obnomex.p4p.AppConfig.instance.serverUrl + "/pdf/published/company/" + com.obnomex.p4p.AppConfig.instance.companyId + "/pdfplace/%d/pages/%d/pdf-%d-page-0-cover.jpg";
        com.obnomex.p4p.AppConfig.instance.fileUrlFormat = com.obnomex.p4p.AppConfig.instance.serverUrl + "/pdf/published/company/" + com.obnomex.p4p.AppConfig.instance.companyId + "/pdfplace/%d/files/%d/%s";
        config.companyName = jo.getString("companyName");
        config.couponCheck = jo.getString("couponCheck");
        config.crashReportUrl = jo.getString("crashreportURL");
        config.appIdUrl = jo.getString("getAppIdUrl");
        config.minVersion = jo.getString("minVersion");
        config.paymentsBuyV2 = jo.getString("paymentsBuyV2");
        config.paymentsList = jo.getString("paymentsList");
        config.paymentsProbeAbo = jo.getString("paymentsProbeAbo");
        config.pdfPlacesJsonUpdate = jo.getString("pdfPlacesJSONUpdate");

        try {
            config.pdfPlacesUpdateDate = dateFormat.parse(config.pdfPlacesJsonUpdate);
        } catch (Throwable ex) {
            config.pdfPlacesUpdateDate = new Date(0L);
        }

        config.productsJson = jo.getString("productsJSON");
        config.productsJsonUpdate = jo.getString("productsJSONUpdate");

        try {
            config.productsUpdateDate = dateFormat.parse(config.productsJsonUpdate);
        } catch (Throwable ex) {
            config.productsUpdateDate = new Date(0L);
        }

        config.pubPdfPlacesJson = jo.getString("pubPdfPlacesJSON");
        config.pubPdfPlacesJsonZip = jo.getString("pubPdfPlacesJSONZIP");
        config.pushServerUrl = jo.getString("pushServerUrl");
        config.ratePopup = jo.optBoolean("ratePopup", false);
        config.registerDeviceUrl = jo.getString("registerDeviceUrl");
        config.renderTimeout = jo.getInt("renderTimeout");
        config.topTitleLimit = jo.getInt("topTitleLimit");
        config.unregisterDeviceUrl = jo.getString("unregisterDeviceUrl");
        config.updateText = jo.getString("updateText");
        // Optional links: the has check guards getString, so a missing key becomes null instead of
        // aborting the parse.
        config.impressumUrl = jo.has("impressumUrl") ? jo.getString("impressumUrl") : null;
        config.impressumModified = jo.has("impressumModified") ? jo.getString("impressumModified") : null;
        config.privacyUrl = jo.has("privacyUrl") ? jo.getString("privacyUrl") : null;
        config.privacyModified = jo.has("privacyModified") ? jo.getString("privacyModified") : null;
        config.setResetFlagUrl = jo.getString("setResetFlagUrl");
        config.resetAppIdUrl = jo.getString("resetAppIdUrl");
        config.jtsvAboServerUrl = jo.has("jtsvAboServerUrl") ? jo.getString("jtsvAboServerUrl") : null;
        config.inAppMsg = jo.optBoolean("inAppMsg", false);
        // optString with a null default keeps absent messages as null rather than an empty string.
        config.inAppMessages = jo.optString("inAppMessages", null);
        config.inAppMessagesConfirm = jo.optString("inAppMessagesConfirm", null);
        config.parameters = new HashMap();
        if (jo.has("parameters")) {
            JSONObject parametersJson = jo.getJSONObject("parameters");
            Iterator parameterKeys = parametersJson.keys();

            while (parameterKeys.hasNext()) {
                String parameterKey = (String) parameterKeys.next();
                String value = parametersJson.getString(parameterKey);
                config.parameters.put(parameterKey, value);
            }
        }

        // A missing minAndroidAppVersion throws JSONException here and is replaced by the version
        // from the shared instance. The length check below does the same for an empty string, so
        // missing and empty are treated alike.
        try {
            config.minAndroidAppVersion = jo.getString("minAndroidAppVersion");
        } catch (JSONException ex) {
            App.getInstance().getApplicationContext();
            config.minAndroidAppVersion = com.obnomex.p4p.AppConfig.instance.getVersion();
        }

        if (config.minAndroidAppVersion.length() == 0) {
            App.getInstance().getApplicationContext();
            config.minAndroidAppVersion = com.obnomex.p4p.AppConfig.instance.getVersion();
        }

        // Same fallback to the shared instance's version as for the Android minimum, for both the
        // missing and the empty case.
        try {
            config.minKindleAppVersion = jo.getString("minKindleAppVersion");
        } catch (JSONException ex) {
            App.getInstance().getApplicationContext();
            config.minKindleAppVersion = com.obnomex.p4p.AppConfig.instance.getVersion();
        }

        if (config.minKindleAppVersion.length() == 0) {
            App.getInstance().getApplicationContext();
            config.minKindleAppVersion = com.obnomex.p4p.AppConfig.instance.getVersion();
        }

        // optString returns an empty string for a missing key, so the length test covers both the
        // missing case and the empty case.
        config.minBlackberryAppVersion = jo.optString("minBlackberryAppVersion");
        if (config.minBlackberryAppVersion == null || config.minBlackberryAppVersion.length() == 0) {
            App.getInstance().getApplicationContext();
            config.minBlackberryAppVersion = com.obnomex.p4p.AppConfig.instance.getVersion();
        }

        // An absent settings key gives an empty string, which PlatformSettings.create cannot parse
        // as an object, so platformSettings ends up null in that case.
        config.settings = jo.optString("settings");
        config.platformSettings = PlatformSettings.create(config.settings);

        // Each store link defaults to an empty string, not null, when its key is absent.
        try {
            config.appStoreLink = jo.getString("appStoreLink");
        } catch (JSONException ex) {
            config.appStoreLink = "";
        }

        try {
            config.androidStoreLink = jo.getString("androidStoreLink");
        } catch (JSONException ex) {
            config.androidStoreLink = "";
        }

        try {
            config.kindleStoreLink = jo.getString("kindleStoreLink");
        } catch (JSONException ex) {
            config.kindleStoreLink = "";
        }

        try {
            config.blackberryStoreLink = jo.getString("blackberryStoreLink");
        } catch (JSONException ex) {
            config.blackberryStoreLink = "";
        }

        // A missing CSV timestamp defaults to the epoch written in the same date pattern, so this
        // field is never null.
        config.androidPricesCsvModified = jo.has("androidPricesCsvModified") ? jo.getString("androidPricesCsvModified") : "1970-01-01 00:00:00";
        config.androidPricesCsvUrl = jo.has("androidPricesCsvUrl") ? jo.getString("androidPricesCsvUrl") : null;
        config.externalAbo = jo.optString("externalAbo", null);
        config.downloadsReportUrl = jo.optString("downloadsReportUrl", null);
        // Session activity on the shared instance follows the report URL: it is true only for a
        // present, non-empty downloadsReportUrl.
        com.obnomex.p4p.AppConfig.instance.setSessionActive(config.downloadsReportUrl != null && config.downloadsReportUrl.length() > 0);
        // messageActive is an integer flag: any value above 0 turns on the start-up message, and a
        // missing key counts as 0. optJSONObject passes null to AppMessages.load when
        // helloMessages is absent.
        boolean showMessageOnAppStart = jo.optInt("messageActive", 0) > 0;
        config.helloMessages = AppMessages.load(jo.optJSONObject("helloMessages"), showMessageOnAppStart);
        // countryPdfPlaceJSON is required, and getJSONObject throws if it is missing. Each country
        // gets one CountryPdfPlace; every entry in its array overwrites that object's fields and
        // puts it again, so the last entry wins. Example: a country with entries A then B maps to
        // a place holding B's values, and a country with an empty array gets no mapping.
        JSONObject countries = jo.getJSONObject("countryPdfPlaceJSON");
        Iterator countryKeys = countries.keys();

        while (countryKeys.hasNext()) {
            CountryPdfPlace place = new CountryPdfPlace(config);
            String countryKey = (String) countryKeys.next();
            JSONArray entries = countries.getJSONArray(countryKey);

            for (int i = 0; i < entries.length(); ++i) {
                JSONObject entry = entries.getJSONObject(i);
                place.pubPdfPlacesJsonZip = entry.getString("pubPdfPlacesJSONZIP");
                place.advertisementsJson = entry.getString("advertisementsJSON");
                place.pubPdfPlacesJson = entry.getString("pubPdfPlacesJSON");
                place.categoriesJson = entry.getString("categoriesJSON");
                place.pdfCategoriesJson = entry.getString("pdfCategoriesJSON");
                // avCategoriesJSON is the only optional entry field; a missing value for any of
                // the other fields throws and aborts the parse.
                place.avCategoriesJson = entry.optString("avCategoriesJSON");
                config.countryPdfPlaces.put(countryKey, place);
            }
        }

        // results of the platform checks are not used here
        App.getInstance();
        App.isOffline();
        App.getInstance();
        App.isKiosk();

        HashMap supportEmail;
        JSONObject feedbackEmailJson;
        // feedbackEmailAndroid takes precedence over feedbackEmail; with neither key, the map
        // below stays empty.
        if (jo.has("feedbackEmailAndroid")) {
            feedbackEmailJson = jo.getJSONObject("feedbackEmailAndroid");
        } else if (jo.has("feedbackEmail")) {
            feedbackEmailJson = jo.getJSONObject("feedbackEmail");
        } else {
            feedbackEmailJson = null;
        }

        supportEmail = new HashMap();
        if (feedbackEmailJson != null) {
            Iterator emailKeys = feedbackEmailJson.keys();

            while (emailKeys.hasNext()) {
                String emailKey = (String) emailKeys.next();
                String email = feedbackEmailJson.getString(emailKey);
                supportEmail.put(emailKey, email);
            }
        }

        config.feedbackEmails = supportEmail;

        // Both zip keys share one try block, so if either key is missing both fields end up null,
        // even when the other key is present.
        try {
            config.richmediaIconsZipModified = jo.getString("richmediaIconsZipModified");
            config.richmediaIconsZipUrl = jo.getString("richmediaIconsZipUrl");
        } catch (Throwable ex) {
            config.richmediaIconsZipModified = null;
            config.richmediaIconsZipUrl = null;
        }

        // A missing avTemplateZipModified stays null, and parsing null throws, so the time drops
        // to 0 just as it does for a malformed value.
        config.avTemplateZipModified = jo.optString("avTemplateZipModified", null);

        try {
            config.avTemplateZipModifiedTime = dateFormat.parse(config.avTemplateZipModified).getTime();
        } catch (Throwable ex) {
            config.avTemplateZipModifiedTime = 0L;
        }

        config.avTemplateZipUrl = jo.optString("avTemplateZipUrl", null);
        // akamaiUrl becomes an empty string, not null, when the key is absent.
        config.akamaiUrl = jo.optString("akamaiUrl");
        return config;
    }

    /**
     * Parses content as a single object and keeps content itself as rawJson. Text that is not a
     * JSON object, or that lacks a required key, throws JSONException.
     */
    public static AppConfig fromJson(String content) throws JSONException {
        JSONObject jo = new JSONObject(content);
        return parse(jo, content);
    }

    public final PlatformSettings getPlatformSettings() {
        return this.platformSettings;
    }

    public final String getAndroidPricesCsvModified() {
        return this.androidPricesCsvModified;
    }

    public final String getAndroidPricesCsvUrl() {
        return this.androidPricesCsvUrl;
    }

    public final String getDownloadsReportUrl() {
        return this.downloadsReportUrl;
    }

    public final AppMessages getHelloMessages() {
        return this.helloMessages;
    }

    public final String getRichmediaIconsZipModified() {
        return this.richmediaIconsZipModified;
    }

    public final String getRichmediaIconsZipUrl() {
        return this.richmediaIconsZipUrl;
    }

    public final long getAvTemplateZipModifiedTime() {
        return this.avTemplateZipModifiedTime;
    }

    public final String getAvTemplateZipUrl() {
        return this.avTemplateZipUrl;
    }

    public final boolean isInAppMsg() {
        return this.inAppMsg;
    }

    public final String getInAppMessages() {
        return this.inAppMessages;
    }

    public final String getInAppMessagesConfirm() {
        return this.inAppMessagesConfirm;
    }

    public final String getRawJson() {
        return this.rawJson;
    }

    public final String getAkamaiUrl() {
        return this.akamaiUrl;
    }

    /**
     * This getter and the one below read the parameters map and return null when the key was not
     * in the parameters object.
     */
    public final String getGoogleSubsConfig() {
        return (String) this.parameters.get("googleSubsConfig");
    }

    public final String getGpIgnoredProds() {
        return (String) this.parameters.get("gpIgnoredProds");
    }

    /**
     * Keys are the country keys of countryPdfPlaceJSON exactly as written; an unknown code, or a
     * country whose array was empty, yields null.
     */
    public final CountryPdfPlace getCountryPdfPlace(String code) {
        return (CountryPdfPlace) this.countryPdfPlaces.get(code);
    }

    public final String getAndroidStoreLink() {
        return this.androidStoreLink;
    }

    @Override
    public final void writeTo(DataOutput out) {
    }

    public final String getAdvertisementsJSONUpdate() {
        return this.advertisementsJsonUpdate;
    }

    public final String getCategoriesJSONUpdate() {
        return this.categoriesJsonUpdate;
    }

    public final String getParameter(String key) {
        return (String) this.parameters.get(key);
    }

    public final int getCompanyId() {
        return this.companyId;
    }

    public final String getCouponCheck() {
        return this.couponCheck;
    }

    public final String getAppIdLookupUrl() {
        return this.appIdUrl;
    }

    public final String getSetResetFlagUrl() {
        return this.setResetFlagUrl;
    }

    public final String getResetAppIdUrl() {
        return this.resetAppIdUrl;
    }

    public final String getPaymentsBuyV2() {
        return this.paymentsBuyV2;
    }

    public final String getPaymentsList() {
        return this.paymentsList;
    }

    public final String getPaymentsProbeAbo() {
        return this.paymentsProbeAbo;
    }

    public final String getPdfPlacesJSONUpdate() {
        return this.pdfPlacesJsonUpdate;
    }

    public final String getProductsJSON() {
        return this.productsJson;
    }

    public final String getProductsJSONUpdate() {
        return this.productsJsonUpdate;
    }

    public final String getPushServerUrl() {
        return this.pushServerUrl;
    }

    public final boolean isRatePopup() {
        return this.ratePopup;
    }

    public final String getRegisterDeviceUrl() {
        return this.registerDeviceUrl;
    }

    public final String getUnregisterDeviceUrl() {
        return this.unregisterDeviceUrl;
    }

    public final String getUpdateText() {
        return this.updateText;
    }

    /**
     * Returns the live map, not a copy, so a caller's changes show up in this config.
     */
    public final HashMap<String, String> getFeedbackEmail() {
        return this.feedbackEmails;
    }

    @Override
    public final String toString() {
        // Yields the raw JSON so string conversion shows the source; "noData" is returned only
        // when rawJson is null.
        return this.rawJson != null ? this.rawJson : "noData";
    }

    public final String getImpressumUrl() {
        return this.impressumUrl;
    }

    public final String getImpressumModified() {
        return this.impressumModified;
    }

    public final String getPrivacyUrl() {
        return this.privacyUrl;
    }

    public final String getPrivacyModified() {
        return this.privacyModified;
    }

    public final String getMinAndroidAppVersion() {
        return this.minAndroidAppVersion;
    }

    public final String getSettings() {
        return this.settings;
    }
}
