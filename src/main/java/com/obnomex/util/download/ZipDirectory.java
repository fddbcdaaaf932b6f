package com.obnomex.util.download;

import com.obnomex.events.EventBus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A ZipDirectory contains all files that are contained in a previously
 * downloaded zip file. Furthermore it tracks the status of the download and can
 * abort and resume downloads.
 */
public final class ZipDirectory {

  private static final String INFO_FILE_NAME = "_zdlinfo_";
  private static final String PACK_FILE_NAME = "_pack_";
  DownloadTask task;

  File directory;
  private ZipDownloadManager manager;
  /*
   * where the zip file is saved
   */
  private File packFile;
  /*
   * stores the pack file name, name of selected entry, hash, created and total
   */
  private File infoFile;
  /*
   * the name of the entry to work with
   */
  private String entryName;
  /*
   * candidate entry names, one of them is chosen by selectEntry()
   */
  private String[] names;
  private String hash;
  private long total;
  /*
   * read from the info file, used to order the queued directories
   */
  private long created;
  /*
   * amount of downloaded bytes
   */
  private long downloaded;
  private int state;

  /*
   * Values taken over by delete() when needsUpdate is set
   */
  private String[] pendingNames;
  private long pendingTotal;
  private String pendingHash;
  private String pendingName;
  private boolean needsUpdate = false;

  /**
   * Reads an existing zip directory from its info file.
   */
  ZipDirectory(ZipDownloadManager mgr, File dir) throws IOException {
    manager = mgr;
    directory = dir;
    infoFile = new File(directory, INFO_FILE_NAME);
    // The read order here must match the write order in writeInfo(): pack name, entry name, hash,
    // created, total.
    DataInputStream dis = new DataInputStream(new FileInputStream(infoFile));
    packFile = new File(directory, dis.readUTF());
    entryName = dis.readUTF();
    hash = dis.readUTF();
    created = dis.readLong();
    total = dis.readLong();
    dis.close();
    // A missing pack file is taken as state 3, which progressPercent() reports as complete.
    if(packFile.exists()) {
      state = 0;
    } else {
      state = 3;
    }
  }

  ZipDirectory(ZipDownloadManager manager2, File dir, String entryName2, String hash2, long total2)
      throws IOException {
    this(manager2, dir);
    boolean entryEquals = entryName.equals(entryName2);
    // Any difference in entry, hash or size marks the stored data as stale; the new values are
    // kept as pending.
    needsUpdate = !entryEquals || !hash.equals(hash2) || total != total2;
    pendingTotal = total2;
    pendingHash = hash2;
    pendingName = entryName2;
    // Stale data is cleared and reinitialised in every state, so a partial download (0) is not
    // resumed and a finished one (3) is not kept under the old hash.
    switch(state) {
    case 0:
    case 1:
    case 2:
    case 3:
      if(needsUpdate) {
        delete();
        // dir is the zip's own folder, so its parent and name rebuild the same path.
        initFields(dir.getParentFile(), dir.getName(), entryName2, hash2, total2);
      }
      break;
    }
  }

  /**
   * Creates zipDirectory for new Download
   * 
   * @param mgr
   * @param dir
   * @param name
   * @param entryName2
   * @param hash2
   * @param total2
   */
  ZipDirectory(ZipDownloadManager mgr, File dir, String name, String entryName2, String hash2, long total2) {
    manager = mgr;
    initFields(dir, name, entryName2, hash2, total2);
  }

  ZipDirectory(ZipDownloadManager manager2, File dir, String name, String[] names2, String hash2, long total2) {
    manager = manager2;
    initWithNames(dir, name, names2, hash2, total2);
  }

  ZipDirectory(ZipDownloadManager manager2, File dir, String[] names2, String hash2, long total2)
      throws IOException {
    this(manager2, dir);
    boolean namesEqual = false;
    for (int i = 0; i < names2.length; ++i) {
      if (entryName.equals(names2[i])) {
        namesEqual = true;
        break;
      }
    }
    // Unlike the single-name constructor, a match is enough if the stored entry is any one of
    // names2.
    needsUpdate = !hash.equals(hash2) || total != total2;
    needsUpdate = needsUpdate || !namesEqual;
    pendingTotal = total2;
    pendingHash = hash2;
    // A later delete() sets entryName to null, leaving selectEntry() to choose one.
    pendingName = null;
    pendingNames = names2;
    switch(state) {
    case 0:
    case 1:
    case 2:
    case 3:
      if(needsUpdate) {
        delete();
        initWithNames(dir.getParentFile(), dir.getName(), names2, hash2, total2);
      }
      break;
    }
  }

  /**
   * @param dir
   * @param name
   * @param entryName2
   * @param hash2
   * @param total2
   */
  private void initFields(File dir, String name, String entryName2, String hash2, long total2) {
    state = 0;
    directory = new File(dir, name);
    packFile = new File(directory, PACK_FILE_NAME);
    infoFile = new File(directory, INFO_FILE_NAME);
    entryName = entryName2;
    names = null;
    hash = hash2;
    total = total2;
  }

  /**
   * @param dir
   * @param name
   * @param names2
   * @param hash2
   * @param total2
   */
  private void initWithNames(File dir, String name, String[] names2, String hash2, long total2) {
    state = 0;
    directory = new File(dir, name);
    packFile = new File(directory, PACK_FILE_NAME);
    infoFile = new File(directory, INFO_FILE_NAME);
    entryName = null;
    names = names2;
    hash = hash2;
    total = total2;
  }

  /**
   * Returns -1 when the directory name is not numeric, with or without the 12 character suffix.
   */
  private int parseIndex() {
    int index = -1;
    try {
      index = Integer.parseInt(directory.getName());
    } catch (Throwable e) {
      try {
        String name = directory.getName();
        // the name may carry a 12 character suffix after the number
        index = Integer.parseInt(name.substring(0, name.length() - 12));
      } catch (Throwable e2) {
        // not numeric, keep -1
      }
    }
    return index;
  }

  /**
   * Returns the download status between 0 and 9*100, for easier calculation
   */
  public final int progressPercent(int i) {
    if(state == 0) {
      return 0;
    } else if(state == 3) {
      return 9 * 100;
    }
    // The multiplication is done in long before dividing, so large byte counts do not overflow; 50
    // of 200 bytes gives 225. A total of zero throws ArithmeticException.
    return (int) (9l * 100l * downloaded / total);
  }

  /**
   * Anfordern eines Tasks.<br> Falls der Download abgebrochen ist, wird die
   * DIR gelöscht und neu gestartet
   */
  public final ZipTask acquireTask(boolean addListener) {
    if(task == null) {
      task = new DownloadTask(manager, this, addListener);
    }
    // An aborted task cannot be reused; the files are removed and a fresh task is made, but only
    // if the delete succeeded.
    if(task.isAborted()) {
      if(directory != null) {
        if(ZipDownloadManager.deleteRecursive(directory)) {
          state = 0;
          task = null;
          task = new DownloadTask(manager, this, addListener);
        }
      }
    }
    return task;
  }

  final void release() {
    manager.removeTask(task);
    task = null;
    state = 0;
  }

  /**
   * Writes the info file, creating the directory and the pack file if needed.
   * 
   * @throws IOException
   */
  final void writeInfo() throws IOException {
    if(!directory.exists()) {
      directory.mkdir();
    }
    // An empty pack file is created only in state 0, before any bytes are downloaded.
    if(state == 0) {
      if(!packFile.exists()) {
        packFile.createNewFile();
      }
    }
    if(!infoFile.exists()) {
      infoFile.createNewFile();
    }
    // writeUTF throws on a null string, so entryName must be set (see selectEntry) before this is
    // called.
    DataOutputStream stream = new DataOutputStream(new FileOutputStream(infoFile));
    stream.writeUTF(packFile.getName());
    stream.writeUTF(entryName);
    stream.writeUTF(hash);
    stream.writeLong(created);
    stream.writeLong(total);
    stream.close();
  }

  /**
   * Selects one of the names as the entry to work with.
   * 
   * @param i
   */
  public final void selectEntry(int i) {
    // An out-of-range index leaves entryName unchanged; negative indexes are not checked.
    if(names != null && i < names.length) {
      entryName = names[i];
    }
  }

  final void setState(int i) {
    state = i;
  }

  /**
   * Called by the task when its download failed: the used-up task is dropped and the state goes
   * back to 0, so the next acquireTask starts a new task that resumes from the pack file.
   */
  final void onDownloadError() {
    task = null;
    state = 0;
  }

  /**
   * Alle Files löschen
   * 
   * @return true für OK
   */
  public final boolean delete() {
    boolean fileDeleted = true;
    if(directory != null) {
      if(task != null) {
        task.abortDownload();
        manager.removeTask(task);
      }
      task = null;
      fileDeleted = ZipDownloadManager.deleteRecursive(directory);
      // Pending values are applied only after the files are gone, so the info file on disk and the
      // fields never disagree after a reset.
      if(needsUpdate) {
        total = pendingTotal;
        hash = pendingHash;
        entryName = pendingName;
        names = pendingNames;
        needsUpdate = false;
      }
      // The event is posted even if deleteRecursive failed.
      EventBus.post("evZipDirRemoved", this);
    }
    return fileDeleted;
  }

  public final File[] listEntries() {
    return directory.listFiles(new InfoFileFilter(this));
  }

  public final long getCreated() {
    return created;
  }

  public final String getDirectoryName() {
    return directory.getName();
  }

  public final int getState() {
    return state;
  }

  public final String getEntryName() {
    return entryName;
  }

  public final String[] getNames() {
    return names;
  }

  public final long getTotal() {
    return total;
  }

  public final File getPackFile() {
    return packFile;
  }

  public final File getDirectory() {
    return directory;
  }

  public final String getEventName() {
    return "pdfZipEvent-" + parseIndex();
  }

}
