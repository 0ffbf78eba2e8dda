/*
 * Stand-in for the analytics server that receives the uploads (an outside service): it takes the
 * files into a local folder and answers whether they all arrived.
 */
package com.lansalor.allatin.analytics;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

public class AnalyticsServer {
  private final File folder;

  public AnalyticsServer(File folder) {
    this.folder = folder;
  }

  public boolean receive(List<File> files) {
    if (!folder.isDirectory() && !folder.mkdirs()) return false;
    try {
      for (File file : files) {
        Files.copy(file.toPath(), new File(folder, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      return true;
    } catch (IOException e) {
      return false;
    }
  }
}
