/* Stand-in for the kit core's preference store (outside code that can't be had). */
package app.admin.can.core.services.persistence;

import android.content.SharedPreferences;

public interface PreferenceStore {
  SharedPreferences get();

  SharedPreferences.Editor edit();

  boolean save(SharedPreferences.Editor editor);
}
