package com.lansalor.allatin.analytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Writes each session event as one line at the end of the working file. */
class SessionFileWriter {

  void write(File workingFile, byte[] event) throws IOException {
    FileOutputStream out = new FileOutputStream(workingFile, true);
    try {
      out.write(event);
      out.write('\n');
    } finally {
      out.close();
    }
  }
}
