package com.lansalor.allatin;

import android.util.Log;

/**
 * The crash-reporting kit's log: caught exceptions, breadcrumbs and leveled messages, recorded in the
 * device log.
 */
public class AppLog {
  private static final String TAG = "AppLog";

  public static void exception(Throwable exception) {
    Log.e(TAG, "Caught exception", exception);
  }

  public static void logText(String message) {
    Log.i(TAG, message);
  }

  /** The priority is an android.util.Log level. */
  public static void logMessage(int priority, String tag, String message) {
    Log.println(priority, tag, message);
  }
}
