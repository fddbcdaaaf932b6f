/*
 * Keeps one shared manager, set up by init, for the zip directories stored in a .zips folder under
 * a base path. loadEntries reads each subfolder's info file once, queues the readable ones sorted
 * by created value, and acquires a task for the head of the queue. getOrCreate and
 * getOrCreateWithNames return the active directory, a queued one, one rebuilt from existing files,
 * or a new one, running loadEntries first so that a failed start is retried. addZip and removeTask
 * move the queue forward, both synchronized on the manager so that changes to the queue do not
 * interleave.
 */
package com.obnomex.util.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ZipDownloadManager {

  public static boolean logging = true;

  /**
   * Package-visible single-thread executor, so jobs submitted to it run one at a time in
   * submission order.
   */
  static ExecutorService executor = Executors.newSingleThreadExecutor();
  private static ZipDownloadManager instance = null;
  private Context context;
  private ConnectivityManager connectivityManager;
  private File zipDir;
  /**
   * Returned directly by both getOrCreate methods when its folder name matches, ahead of the queue
   * and disk lookup.
   */
  private ZipDirectory active = null;
  /**
   * Stays null until loadEntries succeeds, and is set back to null when loading fails; the head of
   * the list is the directory whose task is acquired.
   */
  private LinkedList<ZipDirectory> zips;

  private ZipDirectory findByName(String name2) {
    for(ZipDirectory directory : zips) {
      if(directory.directory.getName().equals(name2)) {
        return directory;
      }
    }
    return null;
  }

  /**
   * @param context
   * @param baseDirPath
   */
  public static void init(Context context, File baseDirPath) {
    if(context == null) {
      throw new IllegalArgumentException("DlManager.init(...): context MAY NOT be null");
    }
    if(baseDirPath == null) {
      throw new IllegalArgumentException("DlManager.init(...): baseDirPath MAY NOT be null");
    }
    if(logging) {
      Log.i("DlManager", "init(...)");
    }
    // Any earlier instance is dropped and replaced, so getInstance afterwards returns only the
    // newest manager.
    if(instance != null) {
      if(logging) {
        Log.i("DlManager", "clear old instance");
      }
      instance = null;
      System.gc();
    }
    ZipDownloadManager newInstance = new ZipDownloadManager();
    newInstance.context = context;
    newInstance.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    newInstance.zipDir = new File(baseDirPath, ".zips");
    // loadEntries returns true on failure; the instance is still installed, and because zips stays
    // null the next getOrCreate call tries loading again.
    if(newInstance.loadEntries()) {
      if(logging) {
        Log.e("DlManager", "Failed to initialize at start, will try later");
      }
    }
    instance = newInstance;
  }

  /**
   * Returns true only when the path exists, is a directory, and its own delete succeeds; a plain
   * file or a missing path gives false, and errors are swallowed.
   */
  public static boolean deleteRecursive(File fileOrDirectory) {
    boolean ok = false;
    try {
      if(fileOrDirectory.exists() && fileOrDirectory.isDirectory()) {
        File[] files = fileOrDirectory.listFiles();
        if(files != null) {
          for (int i = 0; i < files.length; ++i) {
            File file = files[i];
            if(file.isDirectory()) {
              deleteRecursive(file);
            } else {
              file.delete();
            }
          }
        }
        ok = fileOrDirectory.delete();
      }
    } catch (Throwable e) {

    }
    return ok;
  }

  public static ZipDownloadManager getInstance() {
    return instance;
  }

  static boolean isExternalStorageMounted() {
    return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
  }

  private synchronized boolean loadEntries() {
    // Runs only once successfully: with a loaded list it returns false at once.
    if(zips != null) {
      return false;
    }
    zips = new LinkedList<ZipDirectory>();
    if(!zipDir.exists()) {
      zipDir.mkdirs();
    }
    try {
      File[] files = zipDir.listFiles();
      for (int i = 0; i < files.length; ++i) {
        File file = files[i];
        if(file.isDirectory()) {
          try {
            ZipDirectory zip = new ZipDirectory(this, file);
            // Only directories reporting state 2 are queued; the others stay on disk but are not
            // queued.
            switch(zip.getState()) {
            case 0:
              break;
            case 1:
              break;
            case 2:
              zips.add(zip);
              break;
            }
          } catch (Exception e) {
            // A folder whose info file cannot be read is removed from disk.
            ZipDownloadManager.deleteRecursive(file);
          }
        }
      }
      Collections.sort(zips, new ZipAgeComparator(this));
      if(zips.size() > 0) {
        // The head of the queue gets a task created with a listener if it has none.
        zips.getFirst().acquireTask(true).isFinished();
      }
    } catch (Exception e) {
      zips = null;
      return true;
    }
    return false;
  }

  final synchronized int addZip(ZipDirectory zip) {
    // A head whose state is neither 1 nor 3 is dropped first, and the new head gets its task.
    if(zips.size() > 0 && zips.getFirst().getState() != 1 && zips.getFirst().getState() != 3) {
      zips.removeFirst();
      if(!zips.isEmpty()) {
        zips.getFirst().acquireTask(true).isFinished();
      }
    }
    int index = -1;
    // Returns the zip's position in the queue: its existing index if already queued, otherwise the
    // old size, which is where it was just appended; for example, a queue of 2 gives 2.
    if((index = zips.size()) > 0 && zips.contains(zip)) {
      index = zips.indexOf(zip);
    } else {
      zips.add(zip);
    }
    return index;
  }

  /**
   * If no such directory exists, an new instance is returned, else an instance
   * based on existing files. null when the zip list could not be loaded
   * 
   * @param zipName
   * @param entryNamePdf
   * @param hash
   * @param total
   * @return instance of ZipDirectory
   */
  public final ZipDirectory getOrCreate(String zipName, String entryNamePdf, String hash, long total) {
    if(loadEntries()) {
      return null;
    }
    if(active != null && active.directory.getName().equals(zipName)) {
      return active;
    }
    ZipDirectory zipDirectory = findByName(zipName);
    if(zipDirectory == null) {
      File file = new File(zipDir, zipName);
      if(file.exists()) {
        try {
          // This constructor deletes and reinitialises the directory when the stored entry name,
          // hash or total differ from the ones given.
          zipDirectory = new ZipDirectory(this, file, entryNamePdf, hash, total);
          return zipDirectory;
        } catch (IllegalStateException e) {
          return null;
        } catch (Exception e) {
          // Other read failures delete the folder and fall through to building a fresh directory
          // object.
          deleteRecursive(file);
        }
      }
      try {
        // This constructor only sets up paths and fields in memory; nothing is written to disk
        // here.
        zipDirectory = new ZipDirectory(this, zipDir, zipName, entryNamePdf, hash, total);
      } catch (Exception e) {
      }
    }
    return zipDirectory;
  }

  public final ZipDirectory getOrCreateWithNames(String zipName, String[] entries, String hash, long total) {
    if(loadEntries()) {
      return null;
    }
    if(active != null && active.directory.getName().equals(zipName)) {
      return active;
    }
    ZipDirectory zipDirectory = findByName(zipName);
    if(zipDirectory == null) {
      File file = new File(zipDir, zipName);
      if(file.exists()) {
        try {
          // The stored entry counts as matching when it equals any of the given names.
          return new ZipDirectory(this, file, entries, hash, total);
        } catch (IllegalStateException e) {
          return null;
        } catch (Exception e) {
          deleteRecursive(file);
        }
      }
      try {
        zipDirectory = new ZipDirectory(this, zipDir, zipName, entries, hash, total);
      } catch (Exception e) {
      }
    }
    return zipDirectory;
  }

  /**
   * Builds new objects straight from disk, separate from the queue; unreadable subfolders are
   * deleted, and if the folder cannot be listed an empty list is returned.
   */
  public final List<ZipDirectory> listZips() {
    ArrayList<ZipDirectory> list = new ArrayList<ZipDirectory>();
    try {
      File[] files = zipDir.listFiles();
      for (int i = 0; i < files.length; ++i) {
        File file = files[i];
        if(file.isDirectory()) {
          try {
            list.add(new ZipDirectory(this, file));
          } catch (Exception e) {
            deleteRecursive(file);
          }
        }
      }
    } catch (Throwable e) {
    }
    return list;
  }

  /**
   * Removes the task's zip from the list and requests the task of the next one.
   * 
   * @param task2
   */
  final synchronized void removeTask(ZipTask task2) {
    // After removing the task's zip, the next head, if any, gets its task acquired.
    zips.remove(task2.getZip());
    if(zips.size() > 0) {
      zips.getFirst().acquireTask(true).isFinished();
    }
  }

  public final void setActive(ZipDirectory directory) {
    if(active != null) {
      // acquireTask(false) may create a task without a listener just so it can be cancelled.
      active.acquireTask(false).cancel2();
    }
    active = directory;
  }

  final boolean isNetworkAvailable() {
    NetworkInfo info = connectivityManager.getActiveNetworkInfo();
    // Without an active network this gives false; otherwise the network must be both available and
    // connected.
    return info != null && info.isAvailable() && info.isConnected();
  }

}
