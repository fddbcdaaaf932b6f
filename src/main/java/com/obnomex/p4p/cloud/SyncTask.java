/*
 * Runs one cloud sync pass for a CloudManager and records what changed, so the manager can apply
 * the changes afterward. Mode 0 downloads the key-value store and file index from scratch. Mode 2
 * pushes changed values, deletes files marked deleted, uploads files needing sync, then re-reads
 * the file index. Diff lists are built by comparing server data with local maps, whose entries are
 * removed as they match. Errors are collected rather than thrown, and at the end the state and the
 * errors are set before session.applySync receives this task.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.util.HttpHelper;
import com.obnomex.util.HttpResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SyncTask implements Runnable {

    /**
     * Stays 0 until run ends, then becomes 2 if no errors were collected and 3 otherwise.
     */
    protected int state = 0;

    protected CloudManager session;
    /**
     * run handles only modes 0 and 2; any other mode does no network work and ends with state 2,
     * since no errors are collected.
     */
    protected int mode;

    protected List<CloudFile> localFiles = new ArrayList<CloudFile>();
    /**
     * Keyed by file name; fetchFileIndex removes entries as server entries match, so whatever
     * remains is treated as gone from the server.
     */
    protected HashMap<String,CloudFile> localFileMap;
    protected List<CloudFile> deletedFiles = new ArrayList<CloudFile>();
    protected List<CloudFile> pendingUploads = new ArrayList<CloudFile>();
    protected List<CloudFile> removedFiles = new ArrayList<CloudFile>();
    protected List<CloudFile> addedFiles = new ArrayList<CloudFile>();
    protected List<CloudFile> updatedFiles = new ArrayList<CloudFile>();

    protected List<CloudKeyValue> localValues = new ArrayList<CloudKeyValue>();
    /**
     * Keyed by value key and consumed the same way by sendValues: unmatched keys end up in
     * removedValues.
     */
    protected HashMap<String,CloudKeyValue> localValueMap;
    /**
     * Filled in mode 2 with the local values whose needsSync is true.
     */
    protected List<CloudKeyValue> valuesToSend = new ArrayList<CloudKeyValue>();
    protected List<CloudKeyValue> modifiedValues = new ArrayList<CloudKeyValue>();
    protected List<CloudKeyValue> removedValues = new ArrayList<CloudKeyValue>();
    protected List<CloudKeyValue> addedValues = new ArrayList<CloudKeyValue>();

    /**
     * Every key/value pair the server returned; sendValues also marks each one synced.
     */
    protected List<CloudKeyValue> remoteValues = new ArrayList<CloudKeyValue>();

    /**
     * Set by either mode once the server's value list has been parsed; valuesSent is set only by
     * sendValues.
     */
    protected boolean valuesReady = false;

    protected boolean valuesSent  = false;
    protected boolean filesIndexed = false;
    protected boolean filesUploaded = false;
    protected boolean filesDeleted = false;

    private List<CloudError> errors = new ArrayList<CloudError>();


    public SyncTask(CloudManager session, int mode)
    {
        this.session = session;
        this.mode = mode;

        // These collections come from the session, and mode 0 later clears the lists and maps it
        // receives here.
        this.localFiles = session.getFileList();
        this.localValues = session.getKeyValueList();
        this.localValueMap = session.getKeyValueMap();
        this.localFileMap  = session.getFileMap();

    }


    private void sendValues()
    {
        try {

            String kvsurl = session.getKvStoreUrl();
            HashMap<String,String> params = new HashMap<String,String> ();

            params.put("appId", session.getAppId());
            if (session.getSsoId() != null) {
                params.put("ssoId", session.getSsoId());
            }

            // When nothing is pending, "data" is left out and the post just fetches the server's
            // current values.
            if (!valuesToSend.isEmpty())
            {
                JSONArray s = new JSONArray();
                for (CloudKeyValue v : valuesToSend)
                {
                    JSONObject o = new JSONObject();
                    // A deleted value is sent with an empty string, so deleted key "k" goes out as
                    // {"k":""}.
                    o.put(v.getKey(), v.isDeleted() ? "" : v.getValue());
                    s.put(o);
                }

                params.put("data", s.toString());
            }

            // start sync
            HttpResult<String> res = HttpHelper.postForm(kvsurl, params);

            if (!res.isSuccess())
            {
                errors.add(new CloudError(session, 4,
                        "downloadValuesError", "commError", res.getError(),
                        this, null));
            }
            else
            {
                // The reply is an array of objects, each mapping keys to string values.
                JSONArray cloudStuff = new JSONArray(res.getBody());
                for (int i = 0; i < cloudStuff.length(); i++) {
                    JSONObject cloudValues = cloudStuff.getJSONObject(i);
                    Iterator<String> keys = cloudValues.keys();
                    while (keys.hasNext()) {

                        String key = keys.next();
                        String value = cloudValues.getString(key);

                        CloudKeyValue cloudValue = new CloudKeyValue(session, key, value);
                        cloudValue.setSynced(true);
                        remoteValues.add(cloudValue);

                        // local values left in the map at the end were removed on the server
                        CloudKeyValue local = localValueMap.get(key);

                        if (local == null) {
                            // A key repeated in the reply counts as added the second time, because
                            // the first match already removed it from the map.
                            addedValues.add(cloudValue);
                        }
                        else
                        {
                            if (!cloudValue.getValue().equals(local.getValue())) {
                                modifiedValues.add(cloudValue);
                            }
                            localValueMap.remove(key);
                        }
                    }
                }

                // With local keys {a,b} and server keys {a,c}: c is added, a is compared and
                // counts as modified only if its strings differ, and b is left over as removed.
                removedValues.addAll(localValueMap.values());

                valuesReady = true;
                valuesSent  = true;
            }
        }
        catch (Throwable ex)
        {
            errors.add(new CloudError(session, 4,
                    "sendValuesError", ex.getClass().getCanonicalName(), ex,
                    this, null));
        }
    }


    private void deleteRemovedFiles()
    {
        // Each request appends a file's name after "package=" on this URL.
        String url = session.getDeleteUrl() + "?" + session.getQuery()	+ "&package=";

        Iterator<CloudFile> it = localFiles.iterator();
        while (it.hasNext())
        {
            CloudFile f = it.next();
            if (f.isDeleted())
            {
                // A deleted file leaves the local list and map once the server answers its
                // request, so a failed call keeps it for the next pass.
                try
                {
                    HttpResult<String> res = HttpHelper.get(url + f.getName());
                    if (!res.isSuccess())
                    {
                        errors.add(new CloudError(session, 4,
                                "deleteFilesError", "commError", res.getError(),
                                this, f));
                    }
                    else
                    {
                        it.remove();
                        localFileMap.remove(f.getName());
                        deletedFiles.add(f);

                        JSONObject jresult = new JSONObject(res.getBody());
                        // Even a server-level ERROR reply leaves the file out of the local list
                        // and map; it just stays unsynced and an error is recorded.
                        if (jresult.optString("errorCode", "OK").equals("ERROR"))
                        {
                            errors.add(new CloudError(session, 4,
                                    "deleteFilesError", jresult.optString("error", "server returned error"), null,
                                    this, f));
                        }
                        else
                        {
                            f.markSynced(true);
                        }

                        // This is set after any delete that succeeds at the HTTP level, and run
                        // then waits before uploading.
                        filesDeleted = true;
                    }
                }
                catch (Throwable ex)
                {
                    errors.add(new CloudError(session, 4,
                            "deleteFilesError", ex.getClass().getCanonicalName(), ex,
                            this, f));

                }
            }
        }
    }


    private void fetchFileIndex()
    {
        try
        {
            HttpResult<String> res = HttpHelper.get(session.getIndexPath());
            if (!res.isSuccess())
            {
                errors.add(new CloudError(session, 4,
                        "downloadFileIndexError", "commError", res.getError(),
                        this, null));
            }
            else
            {
                JSONArray cloudStuff = new JSONArray(res.getBody());
                // This pattern uses the 12-hour hh field with no AM/PM marker, as CloudFile does;
                // a server time of 12:30 parses as 00:30.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");

                for (int i = 0; i < cloudStuff.length(); i++)
                {
                    JSONObject cloudValues = cloudStuff.getJSONObject(i);
                    Date lastModified = null;
                    if (cloudValues.has("lastModified"))
                    {
                        lastModified = sdf.parse(cloudValues.getString("lastModified"));
                    }
                    else
                    {
                        // With no server timestamp the entry is stamped with the current time, so
                        // it usually counts as newer than the local copy.
                        lastModified = new Date();
                    }

                    String name = cloudValues.getString("name");
                    JSONObject metadata = cloudValues.optJSONObject("metadata");
                    if (metadata == null) { metadata = new JSONObject(); }

                    CloudFile existing= localFileMap.get(name);

                    // Three cases: an unknown name is added, a newer server time means updated,
                    // and otherwise a local file that still needs sync and is not deleted is
                    // listed as a pending upload.
                    if (existing == null)
                    {
                        CloudFile newFile = new CloudFile(session, name, lastModified, metadata, true);
                        addedFiles.add(newFile);
                    }
                    else
                    {
                        if (lastModified.after(existing.getLastModified()))
                        {
                            CloudFile newFile = new CloudFile(session, name, lastModified, metadata, true);
                            updatedFiles.add(newFile);
                            localFileMap.remove(name);
                        }
                        else
                        {
                            if (existing.needsSync() && !existing.isDeleted())
                            {
                                CloudFile newFile = new CloudFile(session, name, lastModified, metadata, true);
                                pendingUploads.add(newFile);
                            }
                            localFileMap.remove(name);
                        }
                    }
                }

                // Local files never matched by name are listed as removed; in mode 0 the map was
                // cleared first, so this list stays empty.
                removedFiles.addAll(localFileMap.values());
                filesIndexed = true;
            }

        }
        catch (Throwable ex)
        {
            errors.add(new CloudError(session, 4,
                    "downloadFileIndexError", ex.getClass().getCanonicalName(), ex,
                    this, null));
        }
    }


    private void uploadFiles()
    {
        String url = session.getAddUrl();

        // f is declared outside the try so the catch can attach the file being processed when an
        // exception occurs.
        CloudFile f = null;
        HashMap<String,String> params = new HashMap<String,String>();

        try
        {
            Iterator<CloudFile> it = localFiles.iterator();
            while (it.hasNext())
            {
                f = it.next();
                params.clear();

                // Files already synced or marked deleted are skipped, and f is reset so a later
                // failure is not blamed on them.
                if (!f.needsSync() || f.isDeleted()) {
                    f = null;
                    continue; // nothing to do
                }

                params.put("appId", session.getAppId());
                if (session.getSsoId() != null) {
                    params.put("ssoId", session.getSsoId());
                }

                params.put("metadata", f.getMetadata().toString());

                HttpResult<String> res = HttpHelper.postMultipart(url,  params,	"package", f.getFile());
                if (!res.isSuccess())
                {
                    errors.add(new CloudError(session, 4,
                            "uploadFilesError", "commError", res.getError(),
                            this, f));
                    // A transport failure stops the remaining uploads and leaves filesUploaded
                    // false, whereas an ERROR reply from the server only records an error and the
                    // loop continues.
                    return;
                }
                else
                {
                    JSONObject jresult = new JSONObject(res.getBody());
                    if (jresult.optString("errorCode", "OK").equals("ERROR"))
                    {
                        errors.add(new CloudError(session, 4,
                                "deleteFilesError", jresult.optString("error", "server returned error"), null,
                                this, f));
                    }
                    else
                    {
                        f.markSynced(true);
                    }
                }
            }

            // Reached when the loop finishes without a transport failure, even if some files got
            // ERROR replies.
            filesUploaded = true;

        }
        catch (Throwable ex)
        {
            errors.add(new CloudError(session, 4,
                    "uploadFilesError", ex.getClass().getCanonicalName(), ex,
                    this, f));
        }
    }


    public final int getState()
    {
        return state;
    }


    public final int getMode()
    {
        return mode;
    }


    public final boolean isValuesReady()
    {
        return valuesReady;
    }


    public final boolean isValuesSent() {
        return valuesSent;
    }


    public final boolean isFilesIndexed()
    {
        return filesIndexed;
    }


    public final boolean isFilesUploaded()
    {
        return filesUploaded;
    }


    /**
     * Reports the same flag as isFilesUploaded.
     */
    public final boolean isUploadComplete()
    {
        return filesUploaded;
    }


    public final List<CloudKeyValue> getRemoteValues()
    {
        return remoteValues;
    }


    public final List<CloudKeyValue> getRemovedValues()
    {
        return removedValues;
    }


    public final List<CloudFile> getDeletedFiles()
    {
        return deletedFiles;
    }


    public final List<CloudFile> getPendingUploads()
    {
        return pendingUploads;
    }


    public final List<CloudFile> getRemovedFiles()
    {
        return removedFiles;
    }


    public final List<CloudFile> getAddedFiles()
    {
        return addedFiles;
    }


    public final List<CloudFile> getUpdatedFiles()
    {
        return updatedFiles;
    }


    @Override
    public final void run()
    {
        switch (mode)
        {
            case 0:
            {
                // Clearing the session's collections makes every server value and file count as
                // new in this pass.
                localValues.clear();
                localValueMap.clear();

                localFiles.clear();
                localFileMap.clear();

                try
                {
                    String query = session.getKvStoreUrl() + "?" + session.getQuery();

                    HttpResult<String> res = HttpHelper.postText(query);
                    if (!res.isSuccess())
                    {
                        errors.add(new CloudError(session, 4,
                                "downloadValuesError", "commError", res.getError(),
                                this, null));
                    }
                    else
                    {
                        JSONArray cloudStuff = new JSONArray(res.getBody());
                        for (int i = 0; i < cloudStuff.length(); i++) {
                            JSONObject cloudValues = cloudStuff.getJSONObject(i);
                            Iterator<String> keys = cloudValues.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                String value = cloudValues.getString(key);
                                CloudKeyValue kv = new CloudKeyValue(session, key, value);
                                remoteValues .add(kv);
                            }
                        }

                        // Mode 0 sets valuesReady but never valuesSent.
                        valuesReady = true;
                    }
                }
                catch (Throwable ex)
                {
                    errors.add(new CloudError(session, 4,
                            "downloadValuesError", ex.getClass().getCanonicalName(), ex,
                            this, null));
                }

                // Because localFileMap was just cleared, every index entry goes to addedFiles.
                fetchFileIndex();
                break;
            }
            case 2:
            {
                // Changed values are collected before sendValues so they are posted together in
                // one request.
                for (CloudKeyValue v : localValues)
                {
                    if (v.needsSync()) {
                        valuesToSend.add(v);
                    }
                }

                sendValues();
                // The order matters: send values, delete, pause if a delete succeeded, upload, and
                // only then re-index, so the index reflects those changes.
                deleteRemovedFiles();

                if (filesDeleted) {
                    // The 5-second pause only runs after a successful delete, and an interrupt or
                    // any other throwable during it is ignored.
                    try { Thread.sleep(5000); } catch (Throwable e) {}
                }

                uploadFiles();
                fetchFileIndex();
                break;
            }
        }


        // A single error from any step marks the whole pass as state 3.
        if (errors.isEmpty())
        {
            state = 2;
        }
        else
        {
            state = 3;
            CloudError.sendSyncError(session, this, errors);
        }

        // applySync runs in both outcomes, after state is set, so the manager can read the state
        // and any partly filled lists.
        session.applySync(this);
    }

}
