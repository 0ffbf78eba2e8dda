package com.lansalor.allatin.analytics;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.List;

import app.admin.can.core.Core;
import app.admin.can.core.services.common.Transformer;
import app.admin.can.core.services.events.EventFileStore;
import app.admin.can.core.services.session.EventBuilder;

/**
 * The session listener while sessions are on: writes each event as a line of the working file, and
 * moves the finished working file among the files to send.
 */
class AnswersFilesManager implements SessionEventListener {
  private final SessionFileWriter writer;
  private final Transformer transformer;
  private final EventFileStore store;

  AnswersFilesManager(
      Context context, SessionFileWriter writer, Transformer transformer, EventFileStore store) {
    this.writer = writer;
    this.transformer = transformer;
    this.store = store;
  }

  @Override
  public void onSessionEvent(EventBuilder eventBuilder, String sessionId) {
    try {
      writer.write(store.getWorkingFile(), transformer.toBytes(eventBuilder.put("sessionId", sessionId)));
    } catch (IOException e) {
      Core.getLogger().error("Answers", "Failed to write a session event", e);
    }
  }

  @Override
  public void onLifecycleEvent(LifecycleEvent.Data lifecycleEvent) {
    onSessionEvent(
        new EventBuilder(lifecycleEvent.type.name()).put("activity", lifecycleEvent.activityName),
        lifecycleEvent.sessionId);
  }

  /** A working file left by an earlier run joins the files to send. */
  @Override
  public void onSessionStarted() {
    rollOver();
  }

  @Override
  public void onSessionFinished() {
    rollOver();
  }

  @Override
  public boolean isSessionEnabled() {
    return true;
  }

  /** Errors are logged where they happen. */
  @Override
  public void onSessionError() {}

  List<File> getFilesToSend() {
    return store.getFilesToSend();
  }

  void deleteSentFiles(List<File> files) {
    store.delete(files);
  }

  private void rollOver() {
    try {
      store.rollOver();
    } catch (IOException e) {
      Core.getLogger().error("Answers", "Failed to finish the session file", e);
    }
  }
}
