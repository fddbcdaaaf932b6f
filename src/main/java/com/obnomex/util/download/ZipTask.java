/*
 * Handle on a zip directory's download: listeners, completion check, cancelling, progress and
 * owner.
 */
package com.obnomex.util.download;

public interface ZipTask {

  public void addCompletionListener(ZipTaskListener listener);

  public void addProgressListener(ZipTaskProgressListener listener);

  public boolean isFinished();

  public void cancel2();

  public int getProgress();

  ZipDirectory getZip();

}
