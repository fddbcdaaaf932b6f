/*
 * Posts one message's confirmation to the server on an AsyncTask worker. It then records the
 * outcome on the message and saves the shared message cache. doInBackground expects a String array
 * holding the application id and then the device id. It sends both, together with the message id,
 * as a form and reads the first object of the JSON array reply. The confirmed and synced flags
 * written here are what the cache's unsynced list filters on when InappMessageStore.confirmAll
 * resends confirmations.
 */
package com.obnomex.p4p.inappmsg;

import android.os.AsyncTask;

import com.obnomex.util.HttpHelper;
import com.obnomex.util.HttpResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ConfirmMessageTask extends AsyncTask {

    private MessageCache cache;

    private InappListener listener;

    private String url;

    private InappMessage message;

    /**
     * The cache is shared with the store and with other tasks, and the message may or may not
     * already be in it.
     */
    ConfirmMessageTask(MessageCache messageCache, InappListener listener, InappMessage message,
                              String confirmUrl) {
        this.cache = messageCache;
        this.listener = listener;
        this.url = confirmUrl;
        this.message = message;
    }

    private ConfirmResult confirmMessage(String... params) // confirms the message at the server
    {
        ConfirmResult result = new ConfirmResult(this);
        try {
            Map<String, String> data = new HashMap<String, String>();
            // params must hold at least two entries; a shorter array throws and ends as
            // GENERAL_ERROR.
            data.put("applicationId", params[0]);
            data.put("udid", params[1]);
            data.put("msgId", "" + message.getId());

            HttpResult<String> res = HttpHelper.postFormWithClient(InappMessageManager.createHttpClient(),
                    url, data);
            // After a failed request the message stays unsynced, so the next confirmAll over the
            // cache's unsynced list picks it up again.
            if (!res.isOk()) {
                result.setSuccess(false);
                result.setError("NETWORK_PROBLEM");

                message.setConfirmed(false);
                message.setSynced(false);
            } else {
                // check for success
                JSONArray jsonArr = new JSONArray(res.getBody());
                JSONObject obj = jsonArr.getJSONObject(0);

                // Any reply that parses, including one with an error status, marks the message
                // synced, so confirmAll does not resend it.
                message.setConfirmed(true);
                message.setSynced(true);
                if (obj.getString("status").equalsIgnoreCase("ok"))
                    result.setSuccess(true);
                else {
                    result.setError(obj.getString("error"));
                    result.setSuccess(false);
                }
            }
            // A missing message is added so its flags are persisted. The save runs after both
            // request outcomes, but it is skipped when parsing throws.
            if (!this.cache.contains(message)) {
                this.cache.add(message);
            }
            this.cache.save(); // update cache
        } catch (JSONException e) {
            result.setSuccess(false);
            result.setError("GENERAL_ERROR");
        } catch (Exception e) {
            result.setSuccess(false);
            result.setError("GENERAL_ERROR");
        }

        return result;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        // The varargs must really be a String[], as InappMessageStore passes; a plain Object[]
        // fails this cast.
        return confirmMessage((String[]) params);
    }

    @Override
    protected final void onPostExecute(Object result) {
    }
}
