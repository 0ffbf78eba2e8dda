/* Stand-in for the kit core's files folder (outside code that can't be had): the app's files folder. */
package app.admin.can.core.services.persistence;

import android.content.Context;

import java.io.File;

public class FilesDirProvider {
  private final Context context;

  public FilesDirProvider(Context context) {
    this.context = context;
  }

  public File getFilesDir() {
    return context.getFilesDir();
  }
}
