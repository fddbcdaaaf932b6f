/*
 * Polls a URL on its own thread with HTTP HEAD requests, using a client with credentials when
 * secure is set. After each try it asks the callback how long to wait. A negative answer, a
 * missing callback or any unexpected throwable ends the loop, after which the thread removes its
 * URL from HttpHelper's shared activeChecks.
 */
package com.obnomex.util;

import com.obnomex.p4p.AppConfig;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;

final class UrlChecker extends Thread {
    private String url = "";
    private StatusCallback callback = null;
    private boolean secure = false;

    public UrlChecker(String url, boolean secure, StatusCallback callback) {
        this.url = url;
        this.secure = secure;
        this.callback = callback;
    }

    /**
     * Shares a lock with setCallback, so a callback swapped or cleared from another thread takes
     * effect on the next round; with no callback, -1 stops the thread.
     */
    private synchronized int nextDelay(boolean isOnline, int statusCode) {
        return this.callback == null ? -1 : this.callback.onResult(isOnline);
    }

    final synchronized void setCallback(StatusCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        boolean processing = true;

        while (processing) {

            try {

                boolean isOnline = false;
                int statusCode = -1;

                try {
                    HttpClient httpclient = this.secure ?
                            HttpHelper.createCredentialClient(AppConfig.instance.apiKey, AppConfig.instance.apiSecret) :
                            HttpHelper.createDefaultClient();


                    HttpHead httphead = new HttpHead(this.url);
                    HttpResponse response = httpclient.execute(httphead);
                    statusCode = response.getStatusLine().getStatusCode();
                    // A reply with any status, even 404 or 500, counts as online; only an
                    // IOException from the request leaves it offline.
                    isOnline = true;
                } catch (IOException ignore) {

                }

                int delay = this.nextDelay(isOnline, statusCode);

                if (delay < 0) {
                    processing = false;
                } else if (delay > 0) {
                    try {
                        Thread.sleep(delay);
                    } catch (Throwable t) {

                    }
                }
            } catch (Throwable t) {
                processing = false;
            }
        }
        synchronized (HttpHelper.activeChecks) {
            HttpHelper.activeChecks.remove(this.url);
        }
    }

}
