/*
 * Stand-in for the kit core's event file store (outside code that can't be had): a working file in
 * the base folder, and beside it a folder of the finished files that wait to be sent.
 */
package app.admin.can.core.services.events;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class EventFileStore {
  private final File workingFile;
  private final File toSendDir;

  public EventFileStore(Context context, File baseDir, String workingFileName, String toSendDirName)
      throws IOException {
    workingFile = new File(baseDir, workingFileName);
    toSendDir = new File(baseDir, toSendDirName);
    if (!toSendDir.isDirectory() && !toSendDir.mkdirs()) {
      throw new IOException("Cannot create " + toSendDir);
    }
  }

  public File getWorkingFile() {
    return workingFile;
  }

  /** Moves the working file, if it holds anything, among the files to send. */
  public void rollOver() throws IOException {
    File finished = new File(toSendDir, UUID.randomUUID() + "_" + workingFile.getName());
    if (workingFile.length() > 0 && !workingFile.renameTo(finished)) {
      throw new IOException("Cannot move " + workingFile + " to " + finished);
    }
  }

  public List<File> getFilesToSend() {
    File[] files = toSendDir.listFiles();
    return files == null ? new ArrayList<File>() : Arrays.asList(files);
  }

  public void delete(List<File> files) {
    for (File file : files) {
      file.delete();
    }
  }
}
