/*
 * Stand-in for the kit core's preference store (outside code that can't be had): a private
 * preferences file of the given name.
 */
package app.admin.can.core.services.persistence;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStoreImpl implements PreferenceStore {
  private final SharedPreferences preferences;

  public PreferenceStoreImpl(Context context, String name) {
    preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
  }

  @Override
  public SharedPreferences get() {
    return preferences;
  }

  @Override
  public SharedPreferences.Editor edit() {
    return preferences.edit();
  }

  @Override
  public boolean save(SharedPreferences.Editor editor) {
    return editor.commit();
  }
}
