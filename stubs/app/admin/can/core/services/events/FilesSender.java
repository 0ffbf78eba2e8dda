/* Stand-in for the kit core's files sender type (outside code that can't be had). */
package app.admin.can.core.services.events;

import java.io.File;
import java.util.List;

public interface FilesSender {
  /** Returns whether the files were sent. */
  boolean send(List<File> files);
}
