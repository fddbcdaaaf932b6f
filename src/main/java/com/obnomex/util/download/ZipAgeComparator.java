/*
 * Orders ZipDirectory objects by ascending created value, giving -1, 0 or 1 from the sign of the
 * difference; for example, 5 against 9 gives -1.
 */
package com.obnomex.util.download;

import java.util.Comparator;

final class ZipAgeComparator implements Comparator {
  final ZipDownloadManager manager;

  ZipAgeComparator(ZipDownloadManager manager2) {
    manager = manager2;
  }

  @Override
  public final int compare(Object obj1, Object obj2) {
    ZipDirectory dir1 = (ZipDirectory) obj1;
    ZipDirectory dir2 = (ZipDirectory) obj2;
    return dir1.getCreated() - dir2.getCreated() < 0 ? -1 : dir1.getCreated() - dir2.getCreated() > 0 ? 1 : 0;
  }
}
