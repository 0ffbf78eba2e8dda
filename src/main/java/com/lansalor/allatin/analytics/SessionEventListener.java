package com.lansalor.allatin.analytics;

import app.admin.can.core.services.session.EventBuilder;

/**
 * Receives the events of a session, on the analytics thread: the files manager while sessions are
 * on, NoOpSessionListener while they are off.
 */
interface SessionEventListener {

  void onSessionEvent(EventBuilder eventBuilder, String sessionId);

  void onLifecycleEvent(LifecycleEvent.Data lifecycleEvent);

  /** Sessions are on: the listener is ready to take events. */
  void onSessionStarted();

  /** The app has been in the background: the events so far are finished and may be sent. */
  void onSessionFinished();

  boolean isSessionEnabled();

  void onSessionError();
}
