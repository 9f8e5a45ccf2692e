/*
 * Manages a hidden ".gif_editor" folder under the app directory: clearWorkDir passes each entry to
 * Compression.remove when the folder exists, or creates the folder when it is missing.
 */
package com.media.zatashima.studio.utils;

import com.media.zatashima.studio.encoder.Compression;

import java.io.File;

public class WorkDirManager {
  public static final String workDir = StudioUtils.appDirectory + "/.gif_editor/";

  public static void clearWorkDir() {
    File file = new File(WorkDirManager.workDir);
    StudioUtils.logMessage("FileHandler", "FILE: " + file.exists());
    if (file.exists() && file.isDirectory()) {
      File[] files=file.listFiles();
      if (files != null) {
        for (File f : files) {
          long now = System.currentTimeMillis();
          Compression.remove(f.getAbsolutePath());
          StudioUtils.logMessage("TAG", "" + (System.currentTimeMillis() - now));
        }
      }
    } else {
      // If a regular file already holds this path, mkdirs fails and only a log line is written.
      boolean mkdirs = file.mkdirs();
      if (!mkdirs) {
        StudioUtils.logMessage("FileHandler", "CREATION FAILED....");
      }
    }
  }
}
