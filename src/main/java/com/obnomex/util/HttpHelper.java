/*
 * Performs HTTP GET and POST requests for the app and returns each outcome as an HttpResult
 * holding the status code, the body and any I/O error. Almost every request builds a fresh Apache
 * HttpClient through createCredentialClient, which sets the timeouts from timeoutMs and offers the
 * API key and secret from AppConfig only to the server's host. fetchPlain is the exception: it
 * uses createDefaultClient, which attaches no credentials. Text bodies are read line by line as
 * UTF-8, while getZipText and download copy raw bytes. schedulePoll keeps one UrlChecker per URL
 * in the shared activeChecks map.
 */
package com.obnomex.util;

import android.net.Uri;

import com.obnomex.p4p.AppConfig;
import com.obnomex.util.body.TextBody;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class HttpHelper {
    /**
     * Both the connect and socket-read timeouts are set from this value, here 30 * 1000 = 30000
     * ms. It is read only when a client is built, so a change affects only clients created
     * afterwards.
     */
    public static int timeoutMs = 30 * 1000;
    /**
     * Maps a URL to its running checker; every access here happens inside synchronized
     * (activeChecks), so the lookup and insert in schedulePoll are done as one step.
     */
    final static HashMap<String, UrlChecker> activeChecks = new HashMap<String, UrlChecker>();

    public static HttpResult<String> get(String url) {
        // Same as fetch: a GET sent with the API credentials, with the body decoded as UTF-8 text.
        return HttpHelper.fetch(url, null);
    }

    public static HttpResult<String> getText(String url) {
        HttpResult<String> result = HttpHelper.fetch(url, null);
        if (result.body != null) {
            // Only the exact lowercase text "charset=macintosh" is rewritten, and every occurrence
            // is changed; a body with no such text is returned unchanged.
            result.body = result.body.replaceAll("charset=macintosh", "charset=utf-8");
        }
        return result;
    }

    public static HttpResult<String> getZipText(String url) {
        // body stays null if the response holds no zip entry; only the status code is set then.
        HttpResult<String> result = new HttpResult<String>();

        HttpClient client = HttpHelper.createCredentialClient(AppConfig.instance.apiKey, AppConfig.instance.apiSecret);
        HttpGet get = new HttpGet(url);
        get.setHeader("User-Agent", AppConfig.instance.getUserAgent());
        HttpResponse response;
        try {
            response = client.execute(get);
            // The status is stored before the body is read, so a failure during reading still
            // leaves it on the result.
            result.setStatusCode(response.getStatusLine().getStatusCode());

            InputStream is = response.getEntity().getContent();
            byte buffer[] = new byte[1024 * 100];
            int read = is.read(buffer, 0, buffer.length);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            while (read >= 0) {
                baos.write(buffer, 0, read);
                // A read that returns fewer bytes than the 100 KB buffer causes a 100 ms pause
                // before the next read; an interrupt during the pause is swallowed and the loop
                // goes on.
                if (read < buffer.length) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {

                    }
                }

                read = is.read(buffer, 0, buffer.length);
            }

            is.close();

            byte zipData[] = baos.toByteArray();
            // The whole zip has already been copied into zipData, so the same stream and buffer
            // are reused to collect the unzipped bytes.
            baos.reset();

            ByteArrayInputStream bais = new ByteArrayInputStream(zipData);
            ZipInputStream unzipStream = new ZipInputStream(bais);
            // Only the first entry is unpacked; any further entries in the archive are ignored.
            ZipEntry entry = unzipStream.getNextEntry();
            if (entry != null) {
                read = unzipStream.read(buffer, 0, buffer.length);

                while (read >= 0) {
                    baos.write(buffer, 0, read);
                    read = unzipStream.read(buffer, 0, buffer.length);
                }

                unzipStream.closeEntry();
                unzipStream.close();
                baos.close();

                result.body = new String(baos.toByteArray(), "utf-8");
            }
        } catch (Throwable e) {
            // Any failure, including a checked IOException or a bad zip, reaches the caller
            // unchanged instead of being stored on the result as in the text methods.
            throw sneakyThrow(e);
        }
        return result;

    }

    public static HttpResult<String> postText(String url) {
        HttpResult<String> result = new HttpResult<String>();

        List<BasicNameValuePair> paramPairs = null;
        // The query is split off only when '?' appears after position 0, so "?a=1" is posted as is
        // with no form body.
        int idx = url.indexOf('?');
        if (idx > 0) {
            String params = url.substring(idx + 1);
            url = url.substring(0, idx);

            String paramSplit[] = params.split("&");
            if (paramSplit.length > 0) {
                paramPairs = new ArrayList<BasicNameValuePair>();
                for (int i = 0; i < paramSplit.length; ++i) {
                    // The limit of 2 keeps later '=' signs in the value: "a=1&b&c=x=y" gives
                    // (a,"1"), (b,"") and (c,"x=y"). Values are used as they appear in the URL,
                    // without decoding.
                    String pair[] = paramSplit[i].split("=", 2);
                    paramPairs.add(new BasicNameValuePair(pair[0], pair.length > 1 ? pair[1] : ""));
                }
            }
        }

        StringBuilder sb = new StringBuilder();

        HttpClient client = HttpHelper.createCredentialClient(AppConfig.instance.apiKey, AppConfig.instance.apiSecret);
        try {
            HttpPost post = new HttpPost(url);
            if (paramPairs != null) {
                // No charset is passed here, unlike postFormWithClient, so the library's default
                // form charset applies to the encoded pairs.
                post.setEntity(new UrlEncodedFormEntity(paramPairs));
            }
            post.setHeader("User-Agent", AppConfig.instance.getUserAgent());

            HttpResponse response = client.execute(post);
            result.setStatusCode(response.getStatusLine().getStatusCode());
            InputStream is = response.getEntity().getContent();

            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
            String line;
            // readLine drops each line ending and a "\n" is added, so "a\r\nb" becomes "a\nb\n";
            // an empty body yields "".
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();

            result.setBody(sb.toString());

        } catch (IOException e) {
            // I/O failures do not propagate: the exception is kept in error and the result is
            // marked failed, and the status stays set if it was already read.
            result.error = e;
            result.markFailed(false);
        }
        return result;
    }

    /**
     * download url to targetfile
     */
    public static HttpResult<Void> download(String url, File targetfile) {
        HttpResult<Void> result = new HttpResult<Void>();

        HttpClient client = HttpHelper.createCredentialClient(AppConfig.instance.apiKey, AppConfig.instance.apiSecret);
        HttpGet get = new HttpGet(url);
        get.setHeader("User-Agent", AppConfig.instance.getUserAgent());
        HttpResponse response;
        try {
            response = client.execute(get);

            result.setStatusCode(response.getStatusLine().getStatusCode());

            InputStream is = response.getEntity().getContent();

            int buflen = 1024 * 100;

            byte buffer[] = new byte[buflen];

            // The first read runs before the old file is deleted, so an existing file is removed
            // only once the request has been answered and the body has started to arrive.
            int read = is.read(buffer, 0, buffer.length);

            if (targetfile.exists()) {
                targetfile.delete();
            }

            FileOutputStream fos = new FileOutputStream(targetfile);

            while (read >= 0) {
                // Bytes are written whatever the status code, so an error response body also ends
                // up in targetfile.
                fos.write(buffer, 0, read);
                if (read < buflen) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {

                    }
                }

                read = is.read(buffer, 0, buffer.length);
            }

            is.close();

            fos.flush();
            fos.close();
        } catch (Throwable e) {
            // As in getZipText, any exception, including one from opening or writing the file, is
            // rethrown unchecked.
            throw sneakyThrow(e);
        }
        return result;
    }

    public static HttpResult<String> postForm(String url, HashMap<String, String> params) {
        HttpClient client = HttpHelper.createCredentialClient(AppConfig.instance.apiKey, AppConfig.instance.apiSecret);
        // Builds a credential client and delegates, so form and query parameters are merged as in
        // postFormWithClient.
        return HttpHelper.postFormWithClient(client, url, params);
    }

    public static HttpResult<String> postMultipart(String url, HashMap<String, String> formParams,
                                                   String fileContentParam, File file) {
        HttpClient client = HttpHelper.createCredentialClient(AppConfig.instance.apiKey, AppConfig.instance.apiSecret);
        return postMultipartWithClient(client, url, formParams, fileContentParam, file);
    }

    private static HttpResult<String> fetch(String url, HttpParams params) {

        HttpResult<String> result = new HttpResult<String>();
        StringBuilder sb = new StringBuilder();

        // A new client is made on every call; no connection pool is shared between requests.
        HttpClient client = HttpHelper.createCredentialClient(AppConfig.instance.apiKey, AppConfig.instance.apiSecret);
        try {
            HttpGet get = new HttpGet(url);
            get.setHeader("User-Agent", AppConfig.instance.getUserAgent());

            HttpResponse response = client.execute(get);
            result.setStatusCode(response.getStatusLine().getStatusCode());

            InputStream is = response.getEntity().getContent();

            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();

            result.setBody(sb.toString());

        } catch (IOException e) {
            result.error = e;
            result.markFailed(false);
        }
        return result;
    }

    public static HttpResult<String> fetchPlain(String url, HttpParams params, boolean secure) {

        HttpResult<String> result = new HttpResult<String>();
        StringBuilder sb = new StringBuilder();

        // Uses a client without credentials, so nothing from AppConfig apart from the User-Agent
        // is sent.
        HttpClient client = createDefaultClient();
        try {
            HttpGet get = new HttpGet(url);
            get.setHeader("User-Agent", AppConfig.instance.getUserAgent());

            HttpResponse response = client.execute(get);
            result.setStatusCode(response.getStatusLine().getStatusCode());

            InputStream is = response.getEntity().getContent();

            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();

            result.setBody(sb.toString());

        } catch (IOException e) {
            result.error = e;
            result.markFailed(false);
        }
        return result;
    }


    public static HttpResult<String> postFormWithClient(HttpClient client, String url, Map<String, String> formParams) {

        HttpResult<String> result = new HttpResult<String>();

        List<BasicNameValuePair> paramPairs = null;
        if (formParams != null && formParams.size() > 0) {
            paramPairs = new ArrayList<BasicNameValuePair>();
            // Map entries come first in the map's iteration order, then query pairs in URL order;
            // a name present in both is sent twice.
            for (Map.Entry<String, String> e : formParams.entrySet()) {
                paramPairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
            }
        }
        int idx = url.indexOf('?');
        if (idx > 0) {
            String params = url.substring(idx + 1);
            url = url.substring(0, idx);

            String paramSplit[] = params.split("&");
            if (paramSplit.length > 0) {
                if (paramPairs == null) {
                    paramPairs = new ArrayList<BasicNameValuePair>();
                }
                for (int i = 0; i < paramSplit.length; ++i) {
                    String pair[] = paramSplit[i].split("=", 2);
                    paramPairs.add(new BasicNameValuePair(pair[0], pair.length > 1 ? pair[1] : ""));
                }
            }
        }

        StringBuilder sb = new StringBuilder();

        try {
            HttpPost post = new HttpPost(url);
            if (paramPairs != null) {
                // The pairs are form-encoded as UTF-8, so non-ASCII values survive.
                post.setEntity(new UrlEncodedFormEntity(paramPairs, "UTF-8"));
            }
            post.setHeader("User-Agent", AppConfig.instance.getUserAgent());

            HttpResponse response = client.execute(post);
            result.setStatusCode(response.getStatusLine().getStatusCode());
            InputStream is = response.getEntity().getContent();

            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();

            result.setBody(sb.toString());

        } catch (IOException e) {
            result.error = e;
            result.markFailed(false);
        }
        return result;
    }

    private static HttpResult<String> postMultipartWithClient(HttpClient client, String url, HashMap<String, String> formParams,
                                                              String fileContentParam, File file) {
        HttpResult<String> result = new HttpResult<String>();

        List<BasicNameValuePair> paramPairs = null;
        if (formParams != null && formParams.size() > 0) {
            paramPairs = new ArrayList<BasicNameValuePair>();
            for (Map.Entry<String, String> e : formParams.entrySet()) {
                paramPairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
            }
        }
        int idx = url.indexOf('?');
        if (idx > 0) {
            String params = url.substring(idx + 1);
            url = url.substring(0, idx);

            String paramSplit[] = params.split("&");
            if (paramSplit.length > 0) {
                if (paramPairs == null) {
                    paramPairs = new ArrayList<BasicNameValuePair>();
                }
                for (int i = 0; i < paramSplit.length; ++i) {
                    String pair[] = paramSplit[i].split("=", 2);
                    paramPairs.add(new BasicNameValuePair(pair[0], pair.length > 1 ? pair[1] : ""));
                }
            }
        }
        StringBuilder sb = new StringBuilder();

        try {
            HttpPost post = new HttpPost(url);
            // An entity is built if there are any pairs or a file; with neither, the POST goes out
            // with no body.
            if (paramPairs != null || file != null) {


                MultipartEntityBuilder multipartEntity = MultipartEntityBuilder.create();


                // An empty iterator stands in when there are no pairs, so only the file part gets
                // added.
                Iterator<BasicNameValuePair> i = paramPairs != null ? paramPairs.iterator() : new ArrayList<BasicNameValuePair>().iterator();
                while (i.hasNext()) {
                    BasicNameValuePair pair = i.next();
                    // Each field becomes its own text/plain part named after the field, in the
                    // merged order built above.
                    multipartEntity.addPart(pair.getName(), new TextBody(pair.getValue(), ContentType.TEXT_PLAIN));
                }
                // The file is sent as one part whose name is fileContentParam.
                multipartEntity.addPart(fileContentParam, new FileBody(file));
                post.setEntity(multipartEntity.build());
            }
            post.setHeader("User-Agent", AppConfig.instance.getUserAgent());


            HttpResponse response = client.execute(post);
            result.setStatusCode(response.getStatusLine().getStatusCode());
            InputStream is = response.getEntity().getContent();

            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();

            result.setBody(sb.toString());

        } catch (IOException e) {
            result.error = e;
            result.markFailed(false);
        }
        return result;

    }

    public static HttpClient createCredentialClient(String user, String pwd) {

        DefaultHttpClient client = null;
        try {
            // The setup builds a pooled, thread-safe connection manager with plain sockets on port
            // 80 and the standard SSL socket factory on port 443, both using timeoutMs.
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, timeoutMs);
            HttpConnectionParams.setSoTimeout(params, timeoutMs);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            client = new DefaultHttpClient(ccm, params);
        } catch (Throwable e) {
            // If any step of that setup throws, a plain client with the same timeouts is used
            // instead, so a client is always returned and the credentials are still attached.
            client = createDefaultClient();
        }
        // The scope from serverAuthScope limits where the key and secret are offered; requests to
        // other hosts get no credentials from this provider.
        client.getCredentialsProvider().setCredentials(serverAuthScope(), new UsernamePasswordCredentials(user, pwd));
        return client;

    }

    /**
     * The API credentials are offered only to the host and port of the app's own server
     * (AppConfig.serverUrl); a server URL without a port matches any port of that host.
     */
    public static AuthScope serverAuthScope() {
        Uri server = Uri.parse(AppConfig.instance.serverUrl);
        // ANY_REALM lets these credentials answer whatever realm the server names.
        return new AuthScope(server.getHost(), server.getPort(), AuthScope.ANY_REALM);
    }

    public static DefaultHttpClient createDefaultClient() {
        // Sets the same connect and read timeouts as createCredentialClient but adds no scheme
        // registry and no credentials.
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, timeoutMs);
        HttpConnectionParams.setSoTimeout(params, timeoutMs);
        DefaultHttpClient httpclient = new DefaultHttpClient(params);

        return httpclient;

    }

    public static boolean schedulePoll(String url, boolean secure, StatusCallback callback) {

        boolean isNew = false;

        synchronized (activeChecks) {
            // Lookup and insert run under one lock, so two callers with the same URL cannot both
            // start a checker.
            UrlChecker c = activeChecks.get(url);

            if (c != null) {
                // An existing checker for this URL keeps running and only gets the new callback,
                // so the earlier callback is replaced.
                c.setCallback(callback);
            } else {
                isNew = true;
                c = new UrlChecker(url, true, callback);
                activeChecks.put(url, c);
                // The checker is started while the lock is still held; the result is true only on
                // this branch.
                c.start();
            }
        }

        return isNew;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased, so thrown leaves as is without a wrapper. The method
        // never returns, and the RuntimeException return type only lets callers write "throw
        // sneakyThrow(e)" so the compiler sees that the path ends there.
        throw (T) thrown;
    }
}
