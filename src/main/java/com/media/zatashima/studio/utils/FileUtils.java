package com.media.zatashima.studio.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class FileUtils {
  public static void copyFile(String from, String destination){
    // Copying a file onto itself would truncate it when the output stream opens, so equal paths
    // return early.
    if(from.equalsIgnoreCase(destination)) return;
    try {
      FileInputStream inStream = new FileInputStream(from);
      FileOutputStream outStream = new FileOutputStream(destination);
      FileChannel inChannel = inStream.getChannel();
      FileChannel outChannel = outStream.getChannel();
      inChannel.transferTo(0, inChannel.size(), outChannel);
      inStream.close();
      outStream.close();
    } catch (Exception e) {
      StudioUtils.logError(e);
    }
  }
}
