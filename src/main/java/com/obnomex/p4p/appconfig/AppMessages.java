/*
 * Turns a cloud JSON message config into per-language message headers for this device type. For
 * the normal, update and end-of-life groups it downloads the text when the app monitor reports its
 * stored copy stale for the session language, stores the text in the monitor and raises a
 * visibility flag. The tutorial group is a zip that downloadTutorial fetches to a temporary file
 * and extracts into a ".tutorial" folder under external files. checkTutorial then sets
 * availability from the extracted page or the bundled one. load builds the instance; callers read
 * the shouldShow flags, call the dismiss methods and read texts back from the monitor through the
 * static getters.
 */
package com.obnomex.p4p.appconfig;

import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.Session;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.HttpResult;
import com.obnomex.util.VersionComparator;
import com.obnomex.util.download.ZipDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

/**
 * Represents messages dowloaded from the cloud for Android app
 */
public final class AppMessages {

    /**
     * Each of the first three flags becomes true only inside load, and only when a fresh download
     * succeeds in that same call. So a load that finds the stored text still current leaves the
     * flag false.
     */
    private boolean normalVisible = false;
    private boolean updateVisible = false;
    private boolean eolVisible = false;
    /**
     * Set by checkTutorial, which every path through load calls at its end.
     */
    private boolean tutorialAvailable = false;

    /**
     * Keyed by the language code found in the JSON and matched against Session.getLanguage2(). The
     * maps are created only when messaging is enabled and JSON is present; otherwise they stay
     * null.
     */
    private HashMap<String, MessageHeader> normalMessages;
    private HashMap<String, MessageHeader> updateMessages;
    private HashMap<String, MessageHeader> eolMessages;
    private HashMap<String, MessageHeader> tutorialMessages;

    static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Builds the instance and performs all network, monitor and file work synchronously inside
     * this call. Download failures are swallowed, leaving the matching flag false.
     */
    public static AppMessages load(JSONObject json, boolean messagingEnabled) {
        AppMessages result = new AppMessages();
        // When messaging is disabled or json is null, no message fetching or monitor updates
        // happen. Only checkTutorial runs, with the app version passed for both arguments.
        if (messagingEnabled && json != null) {
            result.normalMessages = new HashMap<String, MessageHeader>();
            result.updateMessages = new HashMap<String, MessageHeader>();
            result.eolMessages = new HashMap<String, MessageHeader>();
            result.tutorialMessages = new HashMap<String, MessageHeader>();
            // A missing group leaves its map empty, so the containsKey checks below fall to the
            // else branches, which clear the stored text from the monitor.
            parseMessages(json.optJSONObject("Normal"), result.normalMessages);
            parseMessages(json.optJSONObject("Update"), result.updateMessages);
            parseMessages(json.optJSONObject("EOL"), result.eolMessages);
            parseMessages(json.optJSONObject("Tutorial"), result.tutorialMessages);

            String lang = Session.getInstance().getLanguage2();
            if (result.normalMessages != null && result.normalMessages.containsKey(lang)) {
                MessageHeader header = result.normalMessages.get(lang);
                String messageUrl = header.messageUrl;
                // The monitor compares header.messageModified with what it stored for this
                // language. Only a stale copy triggers a fetch, and any exception inside the try
                // is swallowed.
                if (messageUrl != null && messageUrl.length() > 0 && App
                        .getInstance()
                        .getMonitor()
                        .isTextStaleForLang("NORMAL_MESSAGE",
                                header.messageModified, lang)) {
                    try {
                        HttpResult<String> resp = HttpHelper.get(messageUrl);
                        if (resp.isSuccess()) {
                            result.normalVisible = true;
                            App
                                    .getInstance()
                                    .getMonitor()
                                    .storeTextWithLang("NORMAL_MESSAGE",
                                            resp.getBody(),
                                            header.messageModified,
                                            lang);
                        }
                    } catch (Exception e) {
                    }
                }
            } else {
                // No header exists for this language, so the flag stays false and the previously
                // stored normal text is removed from the monitor.
                result.normalVisible = false;
                App.getInstance().getMonitor().removeMessage("NORMAL_MESSAGE");
            }

            // Process update message
            String version = Session.getAppVersion(App.getInstance());
            if (result.updateMessages != null && result.updateMessages.containsKey(lang)) {
                MessageHeader header = result.updateMessages.get(lang);
                String messageUrl = header.messageUrl;
                if (messageUrl != null && messageUrl.length() > 0 && App
                        .getInstance()
                        .getMonitor()
                        .isTextStaleForLang("UPDATE_MESSAGE", header.messageModified, lang)) {
                    try {
                        HttpResult<String> resp = HttpHelper.get(messageUrl);
                        if (resp.isSuccess()) {
                            App
                                    .getInstance()
                                    .getMonitor()
                                    .storeTextWithLang("UPDATE_MESSAGE", resp.getBody(), header.messageModified, lang);
                            // Slot 8 of Session is written by dismissUpdate with the app version
                            // at the time of dismissal; null means the update was never dismissed.
                            String verDismissed = Session.getInstance().getString(8,
                                    null);
                            // Shown only when compareVersions returns 0 for the header's
                            // minVersion against the running version. The update must also never
                            // have been dismissed, or its dismissed version must compare greater
                            // than the running one. The text is stored either way.
                            if (VersionComparator.compareVersions(header.minVersion, version) == 0) {
                                if (verDismissed == null ||
                                        VersionComparator.compareVersions(verDismissed, version) > 0) {
                                    result.updateVisible = true;
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            } else {
                result.updateVisible = false;
                App.getInstance().getMonitor().removeMessage("UPDATE_MESSAGE");
            }

            if (result.eolMessages != null && result.eolMessages.containsKey(lang)) {
                MessageHeader header = result.eolMessages.get(lang);
                String messageUrl = header.messageUrl;
                if (messageUrl != null && messageUrl.length() > 0 && App
                        .getInstance()
                        .getMonitor()
                        .isTextStaleForLang("EOL_MESSAGE",
                                header.messageModified,
                                lang)) {
                    try {
                        HttpResult<String> resp = HttpHelper.get(messageUrl);
                        if (resp.isSuccess()) {
                            result.eolVisible = true;
                            App
                                    .getInstance()
                                    .getMonitor()
                                    .storeTextWithLang("EOL_MESSAGE", resp.getBody(),
                                            header.messageModified,
                                            lang);
                        }
                    } catch (Exception e) {
                    }
                }
            } else {
                result.eolVisible = false;
                App.getInstance().getMonitor().removeMessage("EOL_MESSAGE");
            }

            // Process tutorial
            File tutorialDir = getTutorialDir();
            // These stay null when no tutorial header exists for the language; checkTutorial then
            // substitutes the running version for the minimum version.
            String tutorialUrl = null;
            Date tutorialVersion = null;
            String tutorialMinVersion = null;
            if (result.tutorialMessages != null && result.tutorialMessages.containsKey(lang)) {
                MessageHeader header = result.tutorialMessages.get(lang);
                tutorialUrl = header.messageUrl;
                tutorialVersion = header.messageModified;
                tutorialMinVersion = header.minVersion;
            }
            // A header without a URL or a modification date is treated like no tutorial, so the
            // else branch deletes the folder.
            if (tutorialUrl != null && tutorialVersion != null) {
                if (tutorialUrl != null && tutorialUrl.length() > 0 && App
                        .getInstance()
                        .getMonitor()
                        .isTextStaleForLang("TUTORIAL_MESSAGE",
                                tutorialVersion,
                                lang)) {
                    boolean success = false;
                    try {
                        File extDir = App
                                .getInstance()
                                .getApplicationContext()
                                .getExternalFilesDir(null);
                        // The zip is first written to this hidden temporary file, which sits under
                        // external files next to the tutorial folder.
                        File tmpFile = new File(extDir, ".tempTutorial");
                        success = result.downloadTutorial(tutorialUrl, tutorialDir, tmpFile);
                        if (success) {
                            // The URL, not the file content, is stored with the modification date,
                            // so the monitor's next staleness check can skip downloading an
                            // unchanged tutorial again.
                            App
                                    .getInstance()
                                    .getMonitor()
                                    .storeTextWithLang("TUTORIAL_MESSAGE",
                                            tutorialUrl,
                                            tutorialVersion,
                                            lang);
                        }
                    } catch (Exception e) {
                    } finally {
                        // Runs after both a false return and an exception, removing a partly built
                        // folder.
                        if (!success && tutorialDir.exists()) {
                            tutorialDir.delete();
                        }
                    }
                }
            } else {
                if (tutorialDir.exists()) {
                    tutorialDir.delete();
                }
            }
            // Runs after the download step so getTutorialUrl sees a freshly extracted index.html.
            result.checkTutorial(version, tutorialMinVersion);
        } else {
            String version = Session.getAppVersion(App.getInstance());
            result.checkTutorial(version, version);
        }
        return result;
    }

    /**
     * Sets tutorialAvailable from whether getTutorialUrl finds a page, either an extracted
     * index.html or the bundled asset. It also reads Session slot 14, which is compared as a
     * version the same way slot 8 is for updates.
     */
    private void checkTutorial(String version, String tutorialVersion) {
        // A null minimum version, e.g. when there is no tutorial header for the language, is
        // replaced by the running version.
        if (tutorialVersion == null) {
            tutorialVersion = version;
        }
        String tutorialUrl = getTutorialUrl();
        if (tutorialUrl != null) {
            String verDismissed = Session.getInstance().getString(14,
                    null);
            if (VersionComparator.compareVersions(tutorialVersion, version) == 0) {
                if (verDismissed == null ||
                        VersionComparator.compareVersions(verDismissed, version) > 0) {
                    this.tutorialAvailable = true;
                }
            }
            // Repeats the dismissal test without the version match, so when a page exists and this
            // passes, tutorialAvailable becomes true whatever the minimum version is.
            if (verDismissed == null ||
                    VersionComparator.compareVersions(verDismissed, version) > 0) {
                tutorialAvailable = true;
            }
        } else {
            // No page was found in either place.
            tutorialAvailable = false;
        }
    }

    public static String getNormalMessage() {
        return App.getInstance().getMonitor().getText("NORMAL_MESSAGE");
    }

    /**
     * Reads the device-specific block, "androidTab" on tablets and "androidSm" otherwise, and puts
     * one MessageHeader per key into the map. Headers that MessageHeader.parse returns null for
     * are skipped. A null entry or block leaves the map unchanged.
     */
    private static void parseMessages(JSONObject entry, HashMap<String, MessageHeader> map) {
        if (entry != null) {
            JSONObject msg = null;
            App.getInstance().isOffline();
            App.getInstance().isKiosk();
            if (App.getInstance().isTablet()) {
                msg = entry.optJSONObject("androidTab");
            } else {
                msg = entry.optJSONObject("androidSm");
            }
            if (msg != null) {
                Iterator<String> it = msg.keys();
                while (it.hasNext()) {
                    String code = it.next();
                    JSONObject hjson = msg.optJSONObject(code);
                    MessageHeader header = MessageHeader.parse(hjson);
                    if (header != null) {
                        map.put(code, header);
                    }
                }
            }
        }
    }

    /**
     * Clears the temporary file and the tutorial folder, streams the HTTP body into the temporary
     * file, then extracts every zip entry into the folder. It returns true only when both steps
     * complete. It returns false on null arguments, a status of 400 or above, any I/O error, or an
     * entry that resolveEntry rejects.
     */
    private boolean downloadTutorial(String tutorialUrl, File tutorialFolder, File tmpFile) {
        boolean success = false;
        if (tutorialFolder != null && tmpFile != null  && tutorialUrl != null) {
            // A single 128 KB buffer (131072 bytes) is reused for the download and for every
            // extracted entry.
            byte[] procBuffer = new byte[128 * 1024];
            if (tmpFile.exists()) {
                tmpFile.delete();
            }
            if (tutorialFolder.exists()) {
                tutorialFolder.delete();
            }
            tutorialFolder.mkdirs();

            InputStream in = null;
            FileOutputStream out = null;
            try {
                if (!tmpFile.exists()) {
                    tmpFile.createNewFile();
                }
                // The file is opened in append mode, but it was just deleted and recreated, so
                // writing starts from an empty file.
                out = new FileOutputStream(tmpFile, true);
                HttpGet icGet = new HttpGet(tutorialUrl);
                icGet.setHeader("User-Agent", AppConfig.instance.getUserAgent());
                BasicHttpParams params = new BasicHttpParams();
                // The connect timeout is 15000 ms and the socket read timeout is 16000 ms.
                HttpConnectionParams.setConnectionTimeout(params, 15000);
                HttpConnectionParams.setSoTimeout(params, 16000);
                icGet.setParams(params);
                DefaultHttpClient hc = new DefaultHttpClient();
                // Basic credentials from the client config are offered only to the app's own
                // server.
                hc.getCredentialsProvider().setCredentials(
                        HttpHelper.serverAuthScope(),
                        new UsernamePasswordCredentials(AppConfig.instance.apiKey,
                                AppConfig.instance.apiSecret));

                HttpResponse hresp = hc.execute(icGet);
                StatusLine statusLine = hresp.getStatusLine();
                // A status of 400 or above is turned into an exception so the catch below logs it
                // and returns false.
                if (statusLine.getStatusCode() >= 400) {
                    throw new Exception("Bad HTTP response-" + statusLine.getStatusCode() + " " +
                            statusLine.getReasonPhrase());
                }
                in = hresp.getEntity().getContent();
                // read returns -1 at the end of the stream, which ends the loop; the count c
                // bounds each write to the bytes actually read.
                int c = in.read(procBuffer);
                while (c > 0) {
                    // Store the completed segment
                    out.write(procBuffer, 0, c);
                    try {
                        // Wait a little bit
                        Thread.sleep(5);
                    } catch (Exception e) {
                    }
                    c = in.read(procBuffer);
                }
            } catch (Exception e) {
                if (ZipDownloadManager.logging) {
                    Log.e("Tutorial", "Error downloading zip", e);
                }
                // The finally block still runs and closes the streams before the false return.
                // Each close sits in its own try, so a null stream or a failing close cannot
                // replace that result.
                return false;
            } finally {
                try {
                    out.close();
                } catch (Exception e) {
                }
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
            try {
                ZipFile zipFile = new ZipFile(tmpFile);
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();

                    // Directory entries only create folders, and they pass through resolveEntry
                    // too.
                    if (entry.isDirectory()) {
                        resolveEntry(tutorialFolder, entry.getName()).mkdirs();
                        continue;
                    }

                    // resolveEntry throws IOException for a name that escapes the folder. That
                    // lands in the Throwable catch and returns false; files written earlier remain
                    // until the caller's cleanup.
                    File outfile = resolveEntry(tutorialFolder, entry.getName());

                    //Create folder for file, if it does not exists
                    File dir = outfile.getParentFile();
                    // An entry may list a file before its directory, so parent folders are created
                    // on demand.
                    if (dir != null && !dir.exists()) {
                        dir.mkdirs();
                    }

                    FileOutputStream fo = new FileOutputStream(outfile);
                    InputStream inp = zipFile.getInputStream(entry);

                    int c = inp.read(procBuffer);
                    while (c > 0) {
                        // Store the completed segment
                        fo.write(procBuffer, 0, c);
                        c = inp.read(procBuffer);
                    }
                    fo.close();
                }
                zipFile.close();
                // The temporary file is removed only after full extraction. On failure it stays
                // until the next call deletes it at the start.
                tmpFile.delete();
                success = true;
            } catch (Throwable e) {
                if (ZipDownloadManager.logging) {
                    Log.e("Tutorial", "Error extracting zip", e);
                }
                success = false;
            }
        }
        return success;
    }

    /**
     * Builds folder/entryName and compares canonical paths. For folder /d/.tutorial, the entry
     * "a/b.html" gives /d/.tutorial/a/b.html and passes, while "../x" gives /d/x and throws.
     * Appending the separator keeps a sibling such as /d/.tutorialX from passing the prefix test.
     */
    private static File resolveEntry(File folder, String entryName) throws IOException {
        File target = new File(folder, entryName);
        String base = folder.getCanonicalPath();
        String path = target.getCanonicalPath();
        if (!path.equals(base) && !path.startsWith(base + File.separator)) {
            throw new IOException("Zip entry outside target folder: " + entryName);
        }
        return target;
    }

    public static String getUpdateMessage() {
        return App.getInstance().getMonitor().getText("UPDATE_MESSAGE");
    }

    public static String getEolMessage() {
        return App.getInstance().getMonitor().getText("EOL_MESSAGE");
    }

    /**
     * Prefers an extracted index.html, returned as a file URI. Otherwise it checks the bundled
     * asset by opening and closing it, and returns null when the asset can't be opened.
     */
    private String getTutorialUrl() {
        File internal = getTutorialDir();
        File htmlFile = new File(internal, "index.html");
        if (htmlFile.exists()) {
            return Uri.fromFile(htmlFile).toString();
        }
        try {
            Resources res = App.getInstance().getResources();
            InputStream in = res.getAssets().open("tutorial.html");
            if (in != null) {
                in.close();
                return "file:///android_asset/tutorial.html";
            }
            return null;
        } catch (Throwable e) {
            return null;
        }
    }

    private static File getTutorialDir() {
        File extDir = App.getInstance().getApplicationContext().getExternalFilesDir(null);
        File internal = new File(extDir, ".tutorial");
        return internal;
    }

    public final boolean shouldShowNormal() {
        return normalVisible;
    }

    public final boolean shouldShowUpdate() {
        return updateVisible;
    }

    public final boolean shouldShowEol() {
        return eolVisible;
    }

    public final void dismissNormal() {
        this.normalVisible = false;
    }

    public final void dismissEol() {
        this.eolVisible = false;
    }

    /**
     * Besides clearing the flag, stores the current app version in Session slot 8 and saves it;
     * the update check in later loads reads that slot. The other dismiss methods only clear the
     * flag on this instance.
     */
    public final void dismissUpdate() {
        this.updateVisible = false;
        String version = Session.getAppVersion(App.getInstance());
        Session.getInstance().putString(8, version);
        Session.getInstance().save();
    }
    
}
