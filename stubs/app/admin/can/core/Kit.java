/*
 * Stand-in for the kit core's kit type (outside code that can't be had): what Bootstrap.init
 * starts.
 */
package app.admin.can.core;

import android.content.Context;

public abstract class Kit {

  /** Called once by Bootstrap.init with the application context. */
  protected void onStart(Context context) {}
}
