/*
 * Downloads a zip pack over HTTP into the request's pack file and then unpacks it into the
 * request's directory, reporting progress on a 0..1000 scale. isFinished starts the task through
 * execute or executeOnExecutor. doInBackground resumes a partial file with a Range header, retries
 * broken reads, and unpacks in one or two passes; nested .zip entries get a second pass.
 * publishProgress reaches notifyProgress through onProgressUpdate. onPostExecute turns the integer
 * result code (3 done, 1 cancelled, -1 error, -2 no network, -3 storage unmounted) into listener
 * callbacks and EventBus posts, then removes the task from its manager.
 */
package com.obnomex.util.download;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.Session;
import com.obnomex.util.FileUtils;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.SizeFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Background work takes no parameters, publishes Integer progress values and returns an Integer
 * result code; as an AsyncTask, each instance can be executed only once.
 */
public final class DownloadTask
        extends AsyncTask<Void, Integer, Integer>
        implements ZipTask {
    /**
     * Set by abortDownload and cleared by cancel2; the read loop checks it alongside isCancelled,
     * and isAborted reports it.
     */
    private boolean cancelRequested = false;
    /**
     * Both are captured at the start of doInBackground; totalSize is the pack file length before
     * this run, which onPostExecute subtracts from bytesDownloaded.
     */
    private long startTime;
    private long totalSize;
    /**
     * Current progress on the 0..1000 scale, seeded by the constructor and read by every listener
     * callback.
     */
    private int progress;
    /**
     * Absolute file offset reached by the download loop; it stays 0 when the download is skipped
     * or fails.
     */
    private long bytesDownloaded;
    /**
     * Single listener slot that addProgressListener overwrites; it is notified before the entries
     * of progressListeners.
     */
    private ZipTaskProgressListener listener;
    private ZipDirectory request;
    /**
     * Keys are held weakly, so registration does not keep a listener alive; callers copy the keys
     * into a list before calling out.
     */
    private WeakHashMap<ZipTaskProgressListener, Void> progressListeners = new WeakHashMap();

    /**
     * Notified through onDone only when onPostExecute gets a non-negative result; duplicate
     * registrations collapse into one key.
     */
    private WeakHashMap<ZipTaskListener, Void> completeListeners = new WeakHashMap();
    /**
     * Chooses between the queued and direct start paths in isFinished.
     */
    private boolean queued = true;
    private ZipDownloadManager manager;

    DownloadTask(ZipDownloadManager manager, ZipDirectory request, boolean queued) {
        this.manager = manager;
        this.request = request;
        this.queued = queued;
        // The initial progress comes from the request, with 900 passed as the download share of
        // the scale.
        this.progress = request.progressPercent(900);
    }

    // Progress scale is 0..1000: downloading fills 0..900, unpacking 900..1000
    // (900..950 when nested zips follow).
    private static int computeProgress(long bytesPreviouslyDownloaded, long totalBytesInFile, long unzippedBytesDone, long unzippedBytes, boolean isMixedZip) {
        int i;
        // Worked example for the download branch: 450 of 1000 bytes gives 450*900/1000 = 405, with
        // the multiplication done in long before dividing. The callers pass 0 and 1 for the unzip
        // arguments.
        if (bytesPreviouslyDownloaded < totalBytesInFile) {
            i = (int) (bytesPreviouslyDownloaded * 900L / totalBytesInFile);
        } else {
            // Worked example for the unpack branch: 30 of 60 unzipped bytes gives 900+30*100/60 =
            // 950, or 900+30*50/60 = 925 for a mixed zip. Callers force this branch by passing
            // equal byte counts.
            i = (int) (900L + unzippedBytesDone * (isMixedZip ? 50 : 100) / unzippedBytes);
        }
        return i;
    }

    /**
     * Every request carries the app's User-Agent, a 15 s connect timeout, a 16 s socket read
     * timeout and a 64 KiB socket buffer.
     */
    private static HttpGet buildRequest(String url) {
        HttpGet httpGet = new HttpGet(url);
        httpGet.setHeader("User-Agent", AppConfig.instance.getUserAgent());
        BasicHttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
        HttpConnectionParams.setSoTimeout(httpParameters, 16000);
        HttpConnectionParams.setSocketBufferSize(httpParameters, 65536);
        httpGet.setParams(httpParameters);
        return httpGet;
    }

    /**
     * Resolves an entry name against the request directory and rejects any name whose canonical
     * path escapes it. For example, "../x" throws IOException, which the unpack catch turns into
     * -1. The appended separator keeps a sibling such as "/data/pack2" from passing for base
     * "/data/pack".
     */
    private File entryDestination(String name) throws IOException {
        File dest = new File(this.request.directory, name);
        String basePath = new File(this.request.directory, ".").getCanonicalPath();
        String destPath = dest.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!destPath.equals(basePath) && !destPath.startsWith(prefix)) {
            throw new IOException("Zip entry outside target directory: " + name);
        }
        return dest;
    }

    /**
     * Runs on the UI thread by way of onProgressUpdate and is synchronized on the task. Listeners
     * receive the field progress, not the published value.
     */
    private synchronized void notifyProgress(Integer... values) {
        if (values.length > 0) {
            int rawProgress = values[0].intValue();
        }
        if (this.listener != null) {
            this.listener.onProgress(this, this.progress, 1000);
        }
        // Listeners are copied out first, so the callbacks run over a snapshot instead of the live
        // WeakHashMap.
        synchronized (this.progressListeners) {
            List<ZipTaskProgressListener> list = new ArrayList();
            for (ZipTaskProgressListener listener : this.progressListeners.keySet()) {
                list.add(listener);
            }
            for (ZipTaskProgressListener listener : list)
                listener.onProgress(this, this.progress, 1000);
        }
        EventBus.post(this.request.getEventName(), this.request);
    }

    /**
     * Builds a fresh client on every call, with the API key and secret from AppConfig as
     * credentials for HttpHelper's server auth scope. Each initial request and each reconnect uses
     * a new client.
     */
    public static HttpClient createHttpClient() {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        httpClient.getCredentialsProvider().setCredentials(HttpHelper.serverAuthScope(), new UsernamePasswordCredentials(AppConfig.instance.apiKey, AppConfig.instance.apiSecret));

        return httpClient;
    }

    @Override
    final public void addCompletionListener(ZipTaskListener listener) {
        // A null listener is ignored.
        if (listener != null) {
            synchronized (this.completeListeners) {
                this.completeListeners.put(listener, null);
            }
        }
    }

    @Override
    final public synchronized void addProgressListener(ZipTaskProgressListener listener) {
        // Replaces any earlier single listener; progressListeners is left untouched.
        this.listener = listener;
    }

    @Override
    final public synchronized boolean isFinished() {
        // Posts the request's event first, whatever branch follows.
        EventBus.post(this.request.getEventName(), this.request);
        // State 1 is set just before execution starts, so a request already in that state returns
        // true with no further work.
        if (this.request.getState() != 1) {
            // Without network or mounted external storage, nothing starts and the method returns
            // false.
            if ((this.manager.isNetworkAvailable()) && (ZipDownloadManager.isExternalStorageMounted())) {
                if (this.queued) {
                    if (ZipDownloadManager.logging)
                        Log.d("DlManager", "Start queued download of " + this.request.getEntryName());

                    // On the queued path, the task runs only if manager.addZip returns 0 and the
                    // task is still PENDING; otherwise the request is set to state 2 and left
                    // unexecuted.
                    if ((this.manager.addZip(this.request) != 0) || (getStatus() != AsyncTask.Status.PENDING)) {
                        this.request.setState(2);
                    } else {
                        this.request.setState(1);
                        // API 10 and below use plain execute; later versions run on the manager's
                        // shared executor.
                        if (Build.VERSION.SDK_INT <= 10)
                            execute(new Void[]{null});
                        else
                            executeOnExecutor(ZipDownloadManager.executor, new Void[]{null});
                    }
                } else {
                    if (ZipDownloadManager.logging) {
                        Log.d("DlManager", "Start direct download of " +
                                this.request.getEntryName());
                    }

                    // A direct start of a task that has already left PENDING aborts it instead of
                    // executing again.
                    if (getStatus() != AsyncTask.Status.PENDING) {
                        if (this.request.getState() != 1)
                            abortDownload();
                    } else {
                        this.request.setState(1);
                        // The direct path also marks the request active in the manager before
                        // executing.
                        this.manager.setActive(this.request);
                        if (Build.VERSION.SDK_INT <= 10)
                            execute(new Void[]{null});
                        else
                            executeOnExecutor(ZipDownloadManager.executor, new Void[]{null});
                    }
                }
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    final public void cancel2() {
        // The flag is cleared before cancelling, so isAborted reports false after this kind of
        // cancel. cancel(true) may interrupt the running thread.
        this.cancelRequested = false;
        cancel(true);
    }

    @Override
    final public int getProgress() {
        return this.progress;
    }

    @Override
    final public ZipDirectory getZip() {
        return this.request;
    }

    @Override
    protected final Integer doInBackground(Void[] params) {
        // One 128 KiB buffer serves both the network reads and the zip extraction.
        byte[] shb = new byte[131072];

        File packFile = this.request.getPackFile();
        // The length of any partial pack file already on disk becomes the resume offset.
        long totalSize = packFile.length();
        this.totalSize = totalSize;
        this.startTime = System.currentTimeMillis();

        long contentLength = this.request.getTotal();
        // With an unknown total (0), the download starts from byte 0 whatever the file already
        // holds.
        long fileRange = contentLength == 0L ? 0L : totalSize;
        // Progress is published after about 0.5% of the total; for example, 200,000,000 bytes
        // gives a threshold of 1,000,000 bytes.
        long threshold = 5L * contentLength / 1000L;
        if ((fileRange < contentLength) || (contentLength == 0L)) {
            // With no name list, the single entry name is the only candidate; urlIndex walks the
            // candidates in order.
            String[] names = this.request.getNames();
            if (names == null)
                names = new String[]{this.request.getEntryName()};
            int urlIndex = 0;
            int zeroProgressRetryCount = 0;
            InputStream in = null;
            FileOutputStream out = null;
            try {
                // try the available urls until one delivers content
                while (true) {
                    try {
                        // Each pass selects entry urlIndex and then requests whatever getEntryName
                        // returns as the URL.
                        this.request.selectEntry(urlIndex);
                        this.request.writeInfo();
                        if (!packFile.exists())
                            packFile.createNewFile();
                        HttpGet httpGet = buildRequest(this.request.getEntryName());
                        if (fileRange > 0L) {
                            if (ZipDownloadManager.logging) {
                                Log.d("DlManager", new StringBuilder().append("Starting download with range from ").append(fileRange).append(" for:\n").append(packFile.getParentFile().getName()).toString());
                            }
                            // The Range header asks for everything from the current file length
                            // onward.
                            httpGet.setHeader("Range", "bytes=" + fileRange + "-");
                        } else if (ZipDownloadManager.logging) {
                            Log.d("DlManager", new StringBuilder().append("Starting download for:\n").append(packFile.getParentFile().getName()).toString());
                        }
                        HttpResponse httpResponse = createHttpClient().execute(httpGet);
                        StatusLine statusLine = httpResponse.getStatusLine();
                        if (statusLine.getStatusCode() >= 400) {
                            throw new Exception(new StringBuilder().append("Bad HTTP response-").append(statusLine.getStatusCode()).append(" ").append(statusLine.getReasonPhrase()).toString());
                        }
                        // A server that answers a range request with anything but 206 sent the
                        // whole file, so the pack file is truncated to zero and the download
                        // restarts from 0.
                        if ((fileRange > 0L) && (statusLine.getStatusCode() != 206)) {
                            fileRange = 0L;
                            new FileOutputStream(packFile).close();
                        }
                        HttpEntity entity = httpResponse.getEntity();
                        // The entity length is used only when the request had no total, which also
                        // forces fileRange to 0, so offsets stay absolute. An unknown length (-1)
                        // is treated as 10 MiB for progress.
                        if (contentLength == 0L) {
                            contentLength = entity.getContentLength();
                        }
                        if (contentLength < 0L)
                            contentLength = 10485760L;
                        if (ZipDownloadManager.logging) {
                            Log.d("DlManager", new StringBuilder().append("ResponseStatus:").append(statusLine.toString()).append(" for:\n").append(packFile.getParentFile().getName()).toString());
                        }

                        in = entity.getContent();
                    } catch (Throwable ex) {
                        try {
                            Log.e("DlManager", new StringBuilder().append("Error in URL selecting loop(").append(urlIndex).append(")").toString(), ex);
                        } finally {
                            urlIndex++;
                        }
                    }
                    if ((in != null) || (urlIndex >= names.length)) {
                        break;
                    }
                }

                // All candidates failed. The result is -1 if the network is up and -2 otherwise;
                // the finally block's close calls swallow any exception, including those from
                // unopened streams.
                if (in == null) {
                    if (this.manager.isNetworkAvailable()) {
                        return Integer.valueOf(-1);
                    }
                    return Integer.valueOf(-2);
                }

                // The first progress value reflects the bytes already on disk.
                this.progress = computeProgress(fileRange, contentLength, 0L, 1L, false);
                publishProgress(new Integer[]{Integer.valueOf(this.progress)});
                long lastTime = System.currentTimeMillis();
                EventBus.post(this.request.getEventName(), this.request);
                // Append mode puts new bytes after the resumed content.
                out = new FileOutputStream(packFile, true);
                long startRange = 0L;
                long lastMark = 0L;
                long position = fileRange;
                // Each pass drains the current stream. A failed pass either rethrows or reconnects
                // with a Range request from the new offset.
                while (true) {
                    // Resetting position to fileRange on each pass keeps position an absolute file
                    // offset, because the catch below advances fileRange to position.
                    position = fileRange;
                    boolean needRetry = false;
                    try {
                        if (ZipDownloadManager.logging) {
                            Log.d("DlManager", new StringBuilder().append("Start dl-loop with startRange:").append(startRange).append(" fileRange: ").append(fileRange).toString());
                        }
                        int tmpLength = in.read(shb);
                        while (tmpLength > 0) {
                            out.write(shb, 0, tmpLength);
                            position += tmpLength;
                            lastMark += tmpLength;
                            // Progress is published once past the threshold or at the exact end,
                            // and at most every 333 ms; lastMark resets only when a value is
                            // published.
                            if ((lastMark > threshold) || (position == contentLength)) {
                                if (System.currentTimeMillis() - lastTime > 333L) {
                                    lastTime = System.currentTimeMillis();
                                    this.progress = computeProgress(position, contentLength, 0L, 1L, false);
                                    publishProgress(new Integer[]{Integer.valueOf(this.progress)});
                                    lastMark = 0L;
                                }
                            }
                            try {
                                // The 5 ms pause after every chunk throttles the loop and gives an
                                // interrupt a point to land.
                                Thread.sleep(5L);
                            } catch (Exception localException5) {
                            }
                            // cancellation ends the read loop and the download
                            if (isCancelled() || this.cancelRequested) {
                                throw new Exception();
                            }
                            tmpLength = FileUtils.readFully(in, shb);
                        }
                        break;
                    } catch (Throwable ex) {
                        // A cancel or abort is rethrown to the outer catch, which returns 1.
                        if (isCancelled() || this.cancelRequested)
                            throw ex;
                        // startRange keeps the offset at the start of the failed pass; fileRange
                        // moves to the bytes actually written.
                        startRange = fileRange;
                        fileRange = position;
                        // more than one chunk since the last attempt resets the retry budget
                        if (fileRange - startRange > 131072L) {
                            needRetry = true;
                            zeroProgressRetryCount = 0;
                        } else if (zeroProgressRetryCount < 3) {
                            zeroProgressRetryCount++;
                            needRetry = true;
                        }
                        if (ZipDownloadManager.logging) {
                            Log.e("DlManager", new StringBuilder().append("Ex in dl-loop; retry=").append(needRetry).append(" zeroProgressRetryCount=").append(zeroProgressRetryCount).toString(), ex);
                        }
                        try {
                            // The broken stream is closed quietly and cleared before any
                            // reconnect.
                            in.close();
                        } catch (Exception localException1) {
                        }
                        in = null;
                        if (!needRetry)
                            throw ex;
                    }
                    // Waits up to two minutes for the network, pauses another 2 s, then retries
                    // the request without delay until a status line arrives. All of this shares
                    // the same two-minute budget measured from time.
                    if (needRetry) {
                        long time = System.currentTimeMillis();
                        // wait up to two minutes for the network to come back
                        while (true) {
                            if ((Session.isNetworkAvailable()) || (System.currentTimeMillis() - time >= 120000L)) {
                                break;
                            }

                            if (ZipDownloadManager.logging)
                                Log.d("DlManager", "No network..");
                            try {
                                Thread.sleep(2000L);
                            } catch (Throwable localThrowable2) {
                            }
                        }
                        try {
                            Thread.sleep(2000L);
                        } catch (Throwable localThrowable3) {
                        }

                        HttpResponse response = null;
                        StatusLine statusLine = null;
                        do {
                            try {
                                HttpGet httpGet = buildRequest(this.request.getEntryName());
                                if (ZipDownloadManager.logging) {
                                    Log.d("DlManager", new StringBuilder().append("Retry download after ").append((fileRange - startRange) / 131072L).append(" min parts downloaded at last try, range: ").append(fileRange).append(" for:\n").append(packFile.getParentFile().getName()).toString());
                                }
                                httpGet.setHeader("Range", new StringBuilder().append("bytes=").append(fileRange).append("-").toString());
                                response = createHttpClient().execute(httpGet);
                                statusLine = response.getStatusLine();
                            } catch (Throwable localThrowable) {
                                if (ZipDownloadManager.logging) {
                                    Log.e("DlManager", new StringBuilder().append("Error reconnecting; time reconnecting=").append(System.currentTimeMillis() - time).toString(), localThrowable);
                                }
                            }
                        } while ((statusLine == null) && (System.currentTimeMillis() - time < 120000L));

                        // Because the file is open in append mode, a resumed request must come
                        // back with 206. Any other status is thrown to the outer catch.
                        if (statusLine.getStatusCode() >= 400 || (fileRange > 0L && statusLine.getStatusCode() != 206)) {
                            throw new Exception(new StringBuilder().append("Bad HTTP response-").append(statusLine.getStatusCode()).append(" ").append(statusLine.getReasonPhrase()).toString());
                        }
                        HttpEntity entity = response.getEntity();
                        if (ZipDownloadManager.logging) {
                            Log.d("DlManager", new StringBuilder().append("Retry status:").append(statusLine.toString()).append(" for:\n").append(packFile.getParentFile().getName()).toString());
                        }

                        in = entity.getContent();
                    }
                }
                // Records the absolute end offset for the summary in onPostExecute.
                this.bytesDownloaded = position;
            } catch (Throwable ex) {
                if (ZipDownloadManager.logging) {
                    Log.e("DlManager", "Error downloading zip", ex);
                }
                this.request.onDownloadError();
                if (isCancelled()) {
                    return Integer.valueOf(1);
                }
                if (!ZipDownloadManager.isExternalStorageMounted()) {
                    return Integer.valueOf(-3);
                }
                if (!this.manager.isNetworkAvailable()) {
                    return Integer.valueOf(-2);
                }
                return Integer.valueOf(-1);
            } finally {
                try {
                    out.close();
                } catch (Exception localException4) {
                }
                try {
                    in.close();
                } catch (Exception localException6) {
                }
            }
        }

        // Names of entries ending in ".zip", each extracted by the first pass and unpacked again
        // afterwards.
        Vector<String> zFiles = new Vector<String>(5);
        long uncTotal = 0L;
        long lastTime = 0L;

        ZipFile zFile = null;
        try {
            // The first pass over the entries creates directories, records nested zip names and
            // sums the sizes of file entries into uncTotal.
            zFile = new ZipFile(packFile);
            Enumeration entries = zFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                if (entry.isDirectory()) {
                    File dest = entryDestination(entry.getName());
                    if (!dest.isDirectory())
                        dest.mkdirs();
                } else {
                    if (entry.getName().endsWith(".zip")) {
                        zFiles.add(entry.getName());
                    }
                    uncTotal += entry.getSize();
                }
            }

            // The second pass extracts file entries. A cancel stops the loops, and the current
            // output file is closed with whatever was written.
            entries = zFile.entries();
            long unzippedSize = 0L;
            while (entries.hasMoreElements()) {
                if (isCancelled())
                    break;
                ZipEntry entry = (ZipEntry) entries.nextElement();
                if (!entry.isDirectory()) {
                    File dest = entryDestination(entry.getName());
                    if (!dest.getParentFile().isDirectory()) {
                        dest.getParentFile().mkdirs();
                    }

                    FileOutputStream zOut = new FileOutputStream(dest);

                    InputStream in = zFile.getInputStream(entry);
                    int chunkSize = in.read(shb);
                    while (chunkSize > 0) {
                        if (isCancelled())
                            break;
                        zOut.write(shb, 0, chunkSize);
                        unzippedSize += chunkSize;
                        // Passing 1 and 1 selects the unpack branch of computeProgress; when
                        // nested zips exist, this pass covers 900..950.
                        this.progress = computeProgress(1L, 1L, unzippedSize, uncTotal, zFiles.isEmpty() == false);
                        // lastTime starts at 0, so the first chunk publishes and later ones
                        // publish at most every 100 ms.
                        if (System.currentTimeMillis() - lastTime > 100L) {
                            publishProgress(new Integer[]{Integer.valueOf(this.progress)});
                            lastTime = System.currentTimeMillis();
                        }
                        chunkSize = in.read(shb);
                    }
                    zOut.close();
                }
            }
            zFile.close();

            // Without nested zips, success deletes the pack file and returns 3; a cancel keeps the
            // pack and returns 1.
            if (zFiles.isEmpty()) {
                if (!isCancelled()) {
                    packFile.delete();
                    return Integer.valueOf(3);
                }
                return Integer.valueOf(1);
            }
            // zips contained in the pack are unpacked in a second pass
            Vector<ZipFile> zipFiles = new Vector<ZipFile>(5);
            long zFilesSize = 0L;
            long zipFileSize = 0L;
            // Nested zips are opened where the first pass wrote them. Their entries extract into
            // the request directory itself, and their sizes are summed into zFilesSize.
            for (String zn : zFiles) {
                File dest = new File(this.request.directory, zn);
                zFile = new ZipFile(dest);
                zipFiles.add(zFile);
                entries = zFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = (ZipEntry) entries.nextElement();
                    if (entry.isDirectory()) {
                        File dir = entryDestination(entry.getName());
                        if (!dir.isDirectory())
                            dir.mkdirs();
                    } else {
                        zFilesSize += entry.getSize();
                    }
                }
            }

            for (ZipFile zf : zipFiles) {
                entries = zf.entries();
                while (entries.hasMoreElements()) {
                    if (isCancelled())
                        break;
                    ZipEntry entry = (ZipEntry) entries.nextElement();
                    if (!entry.isDirectory()) {
                        File dest = entryDestination(entry.getName());
                        if (!dest.getParentFile().isDirectory()) {
                            dest.getParentFile().mkdirs();
                        }

                        FileOutputStream zOut = new FileOutputStream(dest);

                        InputStream in = zf.getInputStream(entry);
                        int chunkSize = in.read(shb);
                        while (chunkSize > 0) {
                            if (isCancelled())
                                break;
                            zOut.write(shb, 0, chunkSize);
                            zipFileSize += chunkSize;
                            // The last phase covers 950..1000; for example, 40 of 80 bytes gives
                            // 950+50*40/80 = 975.
                            this.progress = ((int) (950L + 50L * zipFileSize / zFilesSize));

                            if (System.currentTimeMillis() - lastTime > 100L) {
                                publishProgress(new Integer[]{Integer.valueOf(this.progress)});
                                lastTime = System.currentTimeMillis();
                            }
                            chunkSize = in.read(shb);
                        }
                        zOut.close();


                        // A .zip inside a nested zip is unpacked by FileUtils.unzip into a sibling
                        // whose name has its dots replaced, so "maps.zip" goes to "maps_zip".
                        if (dest.getName().endsWith(".zip")) {
                            File dest2 = new File(this.request.directory, dest.getName().replace('.', '_'));
                            FileUtils.unzip(dest, dest2, true);
                        }
                    }
                }
                zf.close();
            }

            // The extracted nested zips are deleted whether or not the task was cancelled.
            for (String fileName : zFiles)
                new File(this.request.directory, fileName).delete();

            if (!isCancelled()) {
                packFile.delete();
                return Integer.valueOf(3);
            }
            return Integer.valueOf(1);
        } catch (Throwable ex) {
            if (isCancelled()) {
                return Integer.valueOf(1);
            }

            if (!ZipDownloadManager.isExternalStorageMounted()) {
                if (ZipDownloadManager.logging) {
                    Log.e("DlManager", "Error unpacking zip ( SDCARD problem )", ex);
                }
                return Integer.valueOf(-3);
            }
            if (ZipDownloadManager.logging) {
                Log.e("DlManager", "Error unpacking zip", ex);
            }
            try {
                ZipDownloadManager.deleteRecursive(packFile.getParentFile());
            } catch (Throwable localThrowable1) {
            }
            return Integer.valueOf(-1);
        }
    }

    @Override
    protected final void onPostExecute(Integer ok) {
        // Bytes added by this run, for the log line only.
        long diff = this.bytesDownloaded - this.totalSize;
        long timeTaken = System.currentTimeMillis() - this.startTime;
        Log.i("DlManager", new StringBuilder().append(SizeFormatter.formatSize(diff)).append(" downloaded(").append(ok.intValue() < 0 ? "INCOMPLETE" : "COMPLETE").append(") in ").append(timeTaken).append("ms").toString());
        // A failure code leaves the request state unchanged and tells the listeners onStarted,
        // followed by the request's event.
        if (ok.intValue() < 0) {
            if (this.listener != null) {
                this.listener.onStarted(this);
            }
            synchronized (this.progressListeners) {
                List list = new ArrayList();
                for (ZipTaskProgressListener listener : this.progressListeners.keySet()) {
                    list.add(listener);
                }
                for (ZipTaskProgressListener listener : (ZipTaskProgressListener[]) list.toArray(new ZipTaskProgressListener[list.size()]))
                    listener.onStarted(this);
            }
            EventBus.post(this.request.getEventName(), this.request);
        } else {
            // Success sets state 3, pushes the final progress, calls onDone on the completion
            // listeners, and posts both the request's event and "evZipDirReady".
            this.request.setState(3);
            if (this.listener != null) {
                this.listener.onProgress(this, this.progress, 1000);
            }
            synchronized (this.progressListeners) {
                List list = new ArrayList();
                for (ZipTaskProgressListener listener : this.progressListeners.keySet()) {
                    list.add(listener);
                }
                for (ZipTaskProgressListener listener : (ZipTaskProgressListener[]) list.toArray(new ZipTaskProgressListener[list.size()]))
                    listener.onProgress(this, this.progress, 1000);
            }

            synchronized (this.completeListeners) {
                List list = new ArrayList();
                for (ZipTaskListener listener : this.completeListeners.keySet()) {
                    list.add(listener);
                }
                for (ZipTaskListener listener : (ZipTaskListener[]) list.toArray(new ZipTaskListener[list.size()]))
                    listener.onDone(this);
            }
            EventBus.post(this.request.getEventName(), this.request);
            EventBus.post("evZipDirReady", this.request);
        }
        // The manager drops the task on every completed run; onCancelled covers the cancelled
        // case.
        this.manager.removeTask(this);
    }

    @Override
    protected final void onPreExecute() {
        if (this.listener != null) {
            this.listener.onProgress(this, this.progress, 1000);
        }
        synchronized (this.progressListeners) {
            List list = new ArrayList();
            for (ZipTaskProgressListener listener : this.progressListeners.keySet()) {
                list.add(listener);
            }
            for (ZipTaskProgressListener listener : (ZipTaskProgressListener[]) list.toArray(new ZipTaskProgressListener[list.size()]))
                listener.onProgress(this, this.progress, 1000);
        }
    }

    @Override
    protected final void onProgressUpdate(Integer[] values) {
        notifyProgress(values);
    }

    @Override
    protected final void onCancelled() {
        this.manager.removeTask(this);
    }

    public final void abortDownload() {
        // The flag is set before cancel(true), so the read loop sees an abort even if it checks
        // before the interrupt lands.
        cancelRequested = true;
        cancel(true);
    }

    public final boolean isAborted() {
        return cancelRequested;
    }
}
