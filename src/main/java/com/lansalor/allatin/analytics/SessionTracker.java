package com.lansalor.allatin.analytics;

import android.app.Activity;

import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;

import app.admin.can.core.services.events.FilesSender;
import app.admin.can.core.services.session.EventBuilder;

/**
 * Turns the activity lifecycle into events of this run's session and hands them, on the analytics
 * thread, to the session listener: the files manager once its files are open, else the no-op one.
 * Once the app has been in the background, the finished files are sent.
 */
class SessionTracker implements BackgroundDetector.Listener {
  private final Executor executor;
  private final FilesSender sender;
  private final String sessionId = UUID.randomUUID().toString();
  // Both are used on the analytics thread only.
  private SessionEventListener listener = new NoOpSessionListener();
  private AnswersFilesManager filesManager;

  SessionTracker(Executor executor, FilesSender sender) {
    this.executor = executor;
    this.sender = sender;
  }

  /** On the analytics thread: sessions are on from here, and the first launch is recorded once. */
  void open(AnswersFilesManager filesManager, LaunchStateStore launchState) {
    this.filesManager = filesManager;
    listener = filesManager;
    listener.onSessionStarted();
    if (!launchState.isLaunched()) {
      listener.onSessionEvent(new EventBuilder("FIRST_LAUNCH"), sessionId);
      launchState.markLaunched();
    }
  }

  public void track(Activity activity, LifecycleEvent.Type type) {
    final LifecycleEvent.Data event =
        new LifecycleEvent.Data(sessionId, type, activity.getClass().getName());
    executor.execute(
        new Runnable() {
          @Override
          public void run() {
            listener.onLifecycleEvent(event);
          }
        });
  }

  /** Runs on the analytics thread, where the background detector schedules it. */
  @Override
  public void onBackgroundTimeout() {
    if (!listener.isSessionEnabled()) return;

    listener.onSessionFinished();
    List<File> files = filesManager.getFilesToSend();
    if (sender.send(files)) {
      filesManager.deleteSentFiles(files);
    }
  }
}
