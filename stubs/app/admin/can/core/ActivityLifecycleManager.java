/*
 * Stand-in for the kit core's activity lifecycle fan-out (outside code that can't be had): registers
 * a kit's callbacks with the application.
 */
package app.admin.can.core;

import android.app.Application;
import android.content.Context;

public class ActivityLifecycleManager {
  private final Application application;

  public ActivityLifecycleManager(Context context) {
    application = (Application) context.getApplicationContext();
  }

  public void registerCallbacks(Callbacks callbacks) {
    application.registerActivityLifecycleCallbacks(callbacks);
  }

  /** A kit's activity lifecycle callbacks. */
  public abstract static class Callbacks implements Application.ActivityLifecycleCallbacks {}
}
