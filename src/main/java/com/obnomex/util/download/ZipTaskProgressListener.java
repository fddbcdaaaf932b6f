/*
 * Callback told when a ZipTask starts and as it progresses.
 */
package com.obnomex.util.download;

public interface ZipTaskProgressListener {

  void onStarted(ZipTask task);

  void onProgress(ZipTask task, int i, int j);

}
