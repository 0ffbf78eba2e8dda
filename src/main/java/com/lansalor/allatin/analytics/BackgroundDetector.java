/*
 * Raises a timeout to listeners once the app has stayed in the background for 5000 ms. A pause
 * calls onBackground, which schedules a check on the given executor; a resume calls onForeground,
 * which cancels any pending check. The pending check sits in an atomic reference so both paths and
 * the task itself can clear it.
 */
package com.lansalor.allatin.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

class BackgroundDetector {
  private final List<Listener> listeners = new ArrayList<>();
  private volatile boolean enabled = true;
  final AtomicReference<ScheduledFuture<?>> scheduledCheck = new AtomicReference<>();
  private final ScheduledExecutorService executor;

  /**
   * Starts true, so a background call before the first foreground call schedules nothing.
   */
  boolean inBackground = true;

  public BackgroundDetector(ScheduledExecutorService executor) {
    this.executor = executor;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  private void notifyListeners() {
    for (Listener listener : listeners) {
      listener.onBackgroundTimeout();
    }
  }

  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  public void onForeground() {
    inBackground = false;

    // Taking and clearing the future in one step means a check that has already fired is not
    // cancelled twice.
    ScheduledFuture<?> future = scheduledCheck.getAndSet(null);
    if (future != null) {
      future.cancel(false);
    }
  }

  public void onBackground() {
    // When disabled, going to the background schedules nothing.
    if (!enabled) return;

    // Repeated background calls without a foreground call in between keep only the first check.
    if (inBackground) return;

    inBackground = true;

    try {
      scheduledCheck.compareAndSet(
          null,
          executor.schedule(
              new Runnable() {
                @Override
                public void run() {
                  // The reference is cleared before listeners run, so the next background call can
                  // schedule a new check.
                  scheduledCheck.set(null);
                  notifyListeners();
                }
              },
              5000L,
              TimeUnit.MILLISECONDS));
    } catch (RejectedExecutionException e) {
      // A rejected schedule is logged, and inBackground stays true.
      app.admin.can.core.Core.getLogger().error("Answers", "Failed to schedule background detector", e);
    }
  }

  public interface Listener {
    void onBackgroundTimeout();
  }
}
