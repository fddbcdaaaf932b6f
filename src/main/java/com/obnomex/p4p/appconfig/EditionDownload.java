/*
 * Records one issue download together with the subscription product ids it was obtained under, and
 * carries that record through persistence and reporting. A record is built from an Issue, or read
 * back by the DataInput constructor, which reads exactly the layout writeTo produces. When a
 * ZipTask finishes, onDone stamps the download time, saves the download store and asks the app to
 * send reports. toJson then gathers records into one upload payload, and a caller sets
 * markUploaded once they are sent.
 */
package com.obnomex.p4p.appconfig;

import com.obnomex.p4p.App;
import com.obnomex.p4p.Session;
import com.obnomex.util.download.ZipTask;
import com.obnomex.util.download.ZipTaskListener;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EditionDownload implements ZipTaskListener {

    /**
     * Shared by every instance; markDownloaded formats timestamps with it, and toJson sends those
     * strings unchanged as the downloaded value.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private int documentId;
    private int publicationId;
    private String[] productIds;
    /**
     * Null until onDone runs; writeTo saves null as an empty string and the stream constructor
     * turns that back into null, so a record saved before its download reads back as not
     * downloaded.
     */
    private String downloadedAt;

    /**
     * writeTo does not write this flag, so a record read back from a stream starts as not
     * uploaded.
     */
    private boolean uploaded = false;

    public EditionDownload(Issue document, String[] subscriptions) {
        documentId = document.getIssueId();
        publicationId = document.getPublicationId();
        productIds = subscriptions;
    }

    public EditionDownload(DataInput stream) throws IOException {
        documentId = stream.readInt();
        publicationId = stream.readInt();
        downloadedAt = stream.readUTF();
        // Restores the null that writeTo replaced with the empty string, so hasNoDownloadDate and
        // isPendingUpload give the same answers as before saving.
        if (downloadedAt.length() == 0) downloadedAt = null;
        // A count prefix followed by that many UTF ids, mirroring the loop at the end of writeTo.
        int nId = stream.readInt();
        productIds = new String[nId];
        for (int i = 0; i < nId; i++) productIds[i] = stream.readUTF();
    }

    /**
     * Builds one payload for all records: udid at the top level and one editions entry per record,
     * with the same companyId repeated in every entry.
     */
    public static JSONObject toJson(String udid, int companyId, List<EditionDownload> downloads) {

        JSONObject json = new JSONObject();

        try {

            json.put("udid", udid);
            JSONArray eds = new JSONArray();

            for (EditionDownload download : downloads) {
                JSONObject ed = new JSONObject();
                ed.put("pdf_place_id", download.publicationId);
                ed.put("company_id", companyId);
                ed.put("document_id", download.documentId);
                ed.put("downloaded", download.downloadedAt);

                JSONArray ids = new JSONArray();

                for (String id : download.productIds) {
                    ids.put(id);
                }

                ed.put("products_id", ids);

                eds.put(ed);
            }

            json.put("editions", eds);

        } catch (JSONException x) {
        }

        return json;
    }

    /**
     * Saves the whole download store right after stamping, so the stored state already holds the
     * new date when onDone requests reports.
     */
    private synchronized void markDownloaded(Date date) {
        downloadedAt = dateFormat.format(date);
        App.getInstance().getDownloadStore().save();
    }

    public final int getDocumentId() {
        return documentId;
    }

    /**
     * Called when the zip task completes; the date recorded is Session.getInstallDate(), which is
     * the current time, and reports are then sent.
     */
    @Override
    public final void onDone(ZipTask task) {
        Session.getInstance();
        markDownloaded(Session.getInstallDate());
        // Runs after the date is set, so this record already counts as pending upload when the
        // reports are built.
        App.getInstance().sendReports(true);
    }

    public final void writeTo(DataOutput stream) throws IOException {
        stream.writeInt(documentId);
        stream.writeInt(publicationId);
        stream.writeUTF(downloadedAt != null ? downloadedAt : "");
        stream.writeInt(productIds.length);
        for (int i = 0; i < productIds.length; i++) stream.writeUTF(productIds[i]);
    }

    public final boolean matchesIssue(Issue document) {
        return (documentId == document.getIssueId() && publicationId == document.getPublicationId());
    }

    public final int getPublicationIdValue() {
        return publicationId;
    }

    public final boolean isUploaded() {
        return uploaded;
    }

    public final void markUploaded() {
        uploaded = true;
    }

    public final synchronized boolean isPendingUpload() {
        // True only after a download date exists and before markUploaded. For example, a fresh
        // record with a null date gives false, a downloaded one gives true, and the same record
        // gives false again after markUploaded.
        return (uploaded == false) && (downloadedAt != null && downloadedAt.length() > 0);
    }

    public final synchronized boolean hasNoDownloadDate() {
        return downloadedAt == null;
    }

    @Override
    public final String toString() {
        return super.toString();
    }
}
