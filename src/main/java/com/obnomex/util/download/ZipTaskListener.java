/*
 * Callback that receives a ZipTask when that task is done.
 */
package com.obnomex.util.download;

public interface ZipTaskListener {

  public void onDone(ZipTask task);

}
