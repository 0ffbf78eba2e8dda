/*
 * Stand-in for the kit core's start-up (outside code that can't be had): starts each kit, in the
 * order given, on the application context.
 */
package app.admin.can.core;

import android.content.Context;

public class Bootstrap {

  public static void init(Context context, Kit... kits) {
    for (Kit kit : kits) {
      kit.onStart(context.getApplicationContext());
    }
  }
}
