package app.admin.can.core.services.persistence;

import android.content.SharedPreferences;

/** Stand-in for the kit core's preference store (outside code that can't be had). */
public interface PreferenceStore {
  SharedPreferences get();

  SharedPreferences.Editor edit();

  boolean save(SharedPreferences.Editor editor);
}
