/*
 * Runs tasks one at a time on a single background looper thread, started when the object is built,
 * by posting each task to a Handler bound to that looper. A delayed task is wrapped in a
 * FutureTask and posted for a fixed uptimeMillis moment. Scheduling a Callable, repeating tasks
 * and shutdown all throw UnsupportedOperationException, and isShutdown never reports true.
 */
package com.lansalor.allatin.analytics;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.Delayed;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The analytics thread: runs the kit's work off the main thread, and its delayed tasks by the
 * Android clock, as a Handler does. The kit only executes and schedules runnables on it.
 */
class AnalyticsThread extends AbstractExecutorService implements ScheduledExecutorService {
  private final Handler handler;

  AnalyticsThread() {
    // The thread must be started first: getLooper waits until the looper is prepared, and returns
    // null for a thread that is not yet running.
    HandlerThread thread = new HandlerThread("Answers");
    thread.start();
    handler = new Handler(thread.getLooper());
  }

  @Override
  public void execute(Runnable command) {
    handler.post(command);
  }

  @Override
  public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
    // Fixed once, so postAtTime and getDelay count down to the same moment. For example, a
    // 5-second delay at uptime 1000 ms gives 6000 ms, and uptime does not advance during deep
    // sleep.
    final long time = SystemClock.uptimeMillis() + unit.toMillis(delay);

    // A cancelled task stays posted and does nothing when it comes up.
    class DelayedTask extends FutureTask<Void> implements ScheduledFuture<Void> {
      DelayedTask(Runnable command) {
        super(command, null);
      }

      @Override
      public long getDelay(TimeUnit unit) {
        return unit.convert(time - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
      }

      @Override
      public int compareTo(Delayed other) {
        // Both delays are read at the same instant, so the order matches the tasks' due times.
        return Long.compare(getDelay(TimeUnit.MILLISECONDS), other.getDelay(TimeUnit.MILLISECONDS));
      }
    }
    DelayedTask task = new DelayedTask(command);
    // Posting the FutureTask rather than the raw command means an exception the command throws is
    // stored in the future and does not reach the looper.
    handler.postAtTime(task, time);
    return task;
  }

  @Override
  public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
    throw new UnsupportedOperationException();
  }

  @Override
  public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long delay, long period, TimeUnit unit) {
    throw new UnsupportedOperationException();
  }

  @Override
  public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long delay, long period, TimeUnit unit) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void shutdown() {
    throw new UnsupportedOperationException();
  }

  @Override
  public List<Runnable> shutdownNow() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isShutdown() {
    return false;
  }

  @Override
  public boolean isTerminated() {
    return false;
  }

  @Override
  public boolean awaitTermination(long timeout, TimeUnit unit) {
    throw new UnsupportedOperationException();
  }
}
