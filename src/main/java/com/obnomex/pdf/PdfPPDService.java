/*
 * A started service that queues page-download tasks per PDF directory and feeds them to a single
 * worker thread. startPpdService sends the directory, the URL template and an opened flag, and
 * onStartCommand wraps them in a PageDownloadTask and enqueues it. The worker pulls tasks through
 * takeNextRequest, which sorts the queue by PageDownloadTask's natural order and stops the service
 * once the queue is empty. Both queue methods are synchronized on the service, so creating and
 * clearing worker cannot interleave. Broadcast actions combine the package name and the directory
 * name, so each receiver only hears its own directory.
 */
package com.obnomex.pdf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.obnomex.pdf.engine.PageIndex;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class PdfPPDService extends Service {

    public static final String logTag = PdfPPDService.class.getSimpleName();

    /**
     * Directory flagged as opened by the latest start request; it is cleared when the queue runs
     * dry.
     */
    File activeDir;
    private DownloadWorkerThread worker = null;
    private List<PageDownloadTask> pendingRequests = new LinkedList<PageDownloadTask>();

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; it is used only as a started service.
        return null;
    }

    /* Registers a receiver at the given context for the PPD broadcasts
     * of the pdf dir defined by dirToTrack.
     * */
    public static PdfPPDService$PPDBroadcastReceiver registerPpdReceiver(Context context, File dirToTrack, PageFlagsListener listener) {

        PdfPPDService$PPDBroadcastReceiver receiver = new PdfPPDService$PPDBroadcastReceiver(listener);
        // Filters on the action buildActionName gives for dirToTrack.
        context.registerReceiver(receiver, new IntentFilter(buildActionName(context, dirToTrack)));
        return receiver;
    }

    public static PageIndex openPdfEngine(File pdfDir) {
        try {
            // Returns null if opening fails for any reason.
            return new PageIndex(pdfDir);
        } catch (Throwable t) {
            return null;
        }
    }

    public static File getZipFile(File pdfDir, int idx) {
        // For example, idx 3 gives "3.zip" inside pdfDir.
        return new File(pdfDir, idx + ".zip");
    }

    /* Starts the service for the given pdf dir; flagIsOpened marks
     * the dir as the currently opened one.
     * */
    public static void startPpdService(Context packageContext, File pdfRootDir, String urlTemplate, boolean flagIsOpened) {
        Intent intent = new Intent(packageContext.getApplicationContext(), PdfPPDService.class);
        intent.putExtra("ppdPdfDirPath", pdfRootDir.getAbsolutePath());
        intent.putExtra("ppdUrlTemplate", urlTemplate);
        intent.putExtra("ppdFlagIsOpened", flagIsOpened);

        packageContext.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            File pdfRootDir = new File(intent.getStringExtra("ppdPdfDirPath"));

            boolean flagIsOpened = intent.getBooleanExtra("ppdFlagIsOpened", false);
            if (flagIsOpened) activeDir = pdfRootDir;

            String urlTemplate = intent.getStringExtra("ppdUrlTemplate");

            enqueueRequest(new PageDownloadTask(this, pdfRootDir, urlTemplate));
        } catch (Throwable t) {
            // A sticky restart delivers a null intent; reading it throws, and the service then
            // asks not to be restarted.
            return START_NOT_STICKY;
        }

        return START_STICKY;
    }


    static String buildActionName(Context context, File pdfDir) {
        return context.getPackageName() + ".PPDaction." + pdfDir.getName();
    }


    public final synchronized PageDownloadTask takeNextRequest() {

        PageDownloadTask request = null;

        // An empty queue ends the run. worker is cleared under the lock, so the next
        // enqueueRequest creates a new one, and the null return is the worker's signal to end.
        if (pendingRequests.isEmpty()) {
            worker = null;
            activeDir = null;
            stopSelf();
        } else {
            // Sorting happens on each take, so tasks added meanwhile are ordered too.
            if (pendingRequests.size() > 1) Collections.sort(pendingRequests);
            request = pendingRequests.remove(0);
        }

        return request;
    }

    public final synchronized void enqueueRequest(PageDownloadTask request) {
        // A task equal to one already pending is not added twice.
        if (!pendingRequests.contains(request)) {
            pendingRequests.add(request);
        }

        // Creates a worker only when none is running, so at most one thread is created per run of
        // the queue.
        if ((worker == null) && !pendingRequests.isEmpty()) {
            worker = new DownloadWorkerThread(this);
        }
    }

}
