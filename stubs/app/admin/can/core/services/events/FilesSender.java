package app.admin.can.core.services.events;

import java.io.File;
import java.util.List;

/** Stand-in for the kit core's files sender type (outside code that can't be had). */
public interface FilesSender {
  /** Returns whether the files were sent. */
  boolean send(List<File> files);
}
