/* Stand-in for the kit core's shared services (outside code that can't be had): its logger. */
package app.admin.can.core;

import android.util.Log;

public class Core {
  private static final Logger LOGGER = new Logger();

  public static Logger getLogger() {
    return LOGGER;
  }

  /** Writes the kits' errors to the device log. */
  public static class Logger {
    public void error(String tag, String message, Throwable error) {
      Log.e(tag, message, error);
    }
  }
}
