package com.lansalor.allatin.analytics;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import app.admin.can.core.ActivityLifecycleManager;
import app.admin.can.core.Core;
import app.admin.can.core.Kit;
import app.admin.can.core.services.persistence.FilesDirProvider;

/**
 * The analytics kit. On start it joins the session chain: the activity lifecycle reaches the session
 * tracker, which writes events into the working file on the analytics thread; after five seconds in
 * the background the finished files go to the analytics server through the retry gate.
 */
public class EventHandler extends Kit {

  @Override
  protected void onStart(final Context context) {
    AnalyticsThread executor = new AnalyticsThread();
    File serverFolder = new File(context.getFilesDir(), "analytics_server");
    final SessionTracker tracker =
        new SessionTracker(executor, FileSendGate.create(new FileUploader(new AnalyticsServer(serverFolder))));
    BackgroundDetector detector = new BackgroundDetector(executor);
    detector.addListener(tracker);
    new ActivityLifecycleManager(context).registerCallbacks(new LifecycleCallbacks(tracker, detector));

    // The files manager refuses the main thread.
    executor.execute(
        new Runnable() {
          @Override
          public void run() {
            try {
              FilesManagerProvider provider = new FilesManagerProvider(context, new FilesDirProvider(context));
              tracker.open(provider.createFilesManager(), LaunchStateStore.create(context));
            } catch (IOException e) {
              // Sessions stay off: every event goes to the no-op listener.
              Core.getLogger().error("Answers", "Failed to open the analytics files", e);
            }
          }
        });
  }
}
