/*
 * Accepts every file name except _zdlinfo_, so listing a zip directory with it leaves out the info
 * file.
 */
package com.obnomex.util.download;

import java.io.File;
import java.io.FilenameFilter;

final class InfoFileFilter implements FilenameFilter {
  final ZipDirectory zip;

  InfoFileFilter(ZipDirectory containingZip) {
    zip = containingZip;
  }

  @Override
  public final boolean accept(File dir, String filename) {
    return !filename.equals("_zdlinfo_");
  }
}
