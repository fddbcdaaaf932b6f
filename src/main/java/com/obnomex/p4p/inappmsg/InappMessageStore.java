/*
 * Connects the message cache to the server. It owns the cache and the fetch and confirmation URLs,
 * and starts a FetchMessagesTask or ConfirmMessageTask for each request. Each task is given the
 * cache, and receives the application id and device id as its String parameters.
 */
package com.obnomex.p4p.inappmsg;

import java.util.List;

final class InappMessageStore {

    private MessageCache cache;

    private String fetchUrl, confirmUrl;

    InappMessageStore(String filePath, byte[] key, String fetchUrl, String confirmUrl, boolean load,
                      final int capacity) {
        this.cache = new MessageCache(filePath, key, capacity);

        // Loads only when asked, so a file that does not exist is never read.
        if (load)
            this.cache.load();
        this.fetchUrl = fetchUrl;
        this.confirmUrl = confirmUrl;
    }

    final List<InappMessage> getMessages() {
        return this.cache.getAll();
    }

    final void confirmAll(InappListener listener, String appId, String udid) {
        // Starts one task per message that is confirmed but not yet synced; with none, nothing is
        // sent.
        for (InappMessage m : this.cache.getUnsynced()) {
            ConfirmMessageTask task = new ConfirmMessageTask(this.cache, listener, m, this.confirmUrl);
            task.execute(new String[]{appId, udid});
        }
    }

    final void confirm(InappListener listener, String appId, String udid, InappMessage message) {
        ConfirmMessageTask task = new ConfirmMessageTask(this.cache, listener, message, this.confirmUrl);
        task.execute(new String[]{appId, udid});
    }

    final void fetch(InappListener listener, String appId, String udid, boolean sync) {
        FetchMessagesTask task = new FetchMessagesTask(this.cache, listener, this.fetchUrl);

        // sync true runs the fetch on the calling thread; false queues it as an AsyncTask.
        if (sync)
            task.fetch(appId, udid);
        else
            task.execute(new String[]{appId, udid});
    }

    final List<InappMessage> getPendingMessages() {
        return this.cache.getUnconfirmed();
    }
}
