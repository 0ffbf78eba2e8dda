/*
 * Stores one flag in the "settings" preference store that records whether analytics has ever been
 * marked as launched.
 */
package com.lansalor.allatin.analytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences.Editor;

import app.admin.can.core.services.persistence.PreferenceStore;
import app.admin.can.core.services.persistence.PreferenceStoreImpl;

class LaunchStateStore {
  private final PreferenceStore prefs;

  public static LaunchStateStore create(Context context) {
    PreferenceStore prefs = new PreferenceStoreImpl(context, "settings");
    return new LaunchStateStore(prefs);
  }

  LaunchStateStore(PreferenceStore prefs) {
    this.prefs = prefs;
  }

  @SuppressLint("CommitPrefEdits")
  public void markLaunched() {
    Editor editor = prefs.edit();
    editor.putBoolean("analytics_launched", true);
    // The write goes through the store's save method, not through the editor directly.
    prefs.save(editor);
  }

  @SuppressLint("CommitPrefEdits")
  public boolean isLaunched() {
    // Returns false until markLaunched has been called.
    return prefs.get().getBoolean("analytics_launched", false);
  }
}
