/*
 * Forwards activity lifecycle events to the session tracker and the background detector. Start,
 * resume, pause and stop are each recorded as events, and resume and pause also move the detector
 * into foreground or background. Create, destroy and save-state are ignored.
 */
package com.lansalor.allatin.analytics;

import android.app.Activity;
import android.os.Bundle;

import app.admin.can.core.ActivityLifecycleManager;

class LifecycleCallbacks extends ActivityLifecycleManager.Callbacks {
  private final SessionTracker tracker;
  private final BackgroundDetector detector;

  public LifecycleCallbacks(SessionTracker tracker, BackgroundDetector detector) {
    this.tracker = tracker;
    this.detector = detector;
  }

  @Override
  public void onActivityDestroyed(Activity activity) {}

  @Override
  public void onActivityCreated(Activity activity, Bundle bundle) {}

  @Override
  public void onActivityStarted(Activity activity) {
    tracker.track(activity, LifecycleEvent.Type.START);
  }

  /**
   * The event is recorded first, then any pending background timeout is cancelled.
   */
  @Override
  public void onActivityResumed(Activity activity) {
    tracker.track(activity, LifecycleEvent.Type.RESUME);
    detector.onForeground();
  }

  @Override
  public void onActivityPaused(Activity activity) {
    tracker.track(activity, LifecycleEvent.Type.PAUSE);
    detector.onBackground();
  }

  @Override
  public void onActivityStopped(Activity activity) {
    tracker.track(activity, LifecycleEvent.Type.STOP);
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

  }
}
