/*
 * Copies one file to another path through FileChannel.transferTo and logs any I/O error instead of
 * throwing it, so callers cannot tell a failed copy from a good one.
 */
package com.media.zatashima.studio.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class FileUtils {
  public static void copyFile(String from, String destination){
    // Opening the same path for output would truncate the source before it is read, so a copy onto
    // itself, ignoring case, is skipped.
    if(from.equalsIgnoreCase(destination)) return;
    try (FileInputStream inStream = new FileInputStream(from);
         FileOutputStream outStream = new FileOutputStream(destination)) {
      FileChannel inChannel = inStream.getChannel();
      FileChannel outChannel = outStream.getChannel();
      long size = inChannel.size();
      long pos = 0;
      while (pos < size) {
        long n = inChannel.transferTo(pos, size - pos, outChannel);
        if (n <= 0) break;
        pos += n;
      }
      inStream.close();
      outStream.close();
    } catch (Exception e) {
      StudioUtils.logError(e);
    }
  }
}
