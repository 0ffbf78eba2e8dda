/*
 * Session listener that ignores every callback and reports sessions as disabled.
 */
package com.lansalor.allatin.analytics;

import app.admin.can.core.services.session.EventBuilder;

class NoOpSessionListener implements SessionEventListener {

  @Override
  public void onSessionEvent(EventBuilder eventBuilder, String sessionId) {}

  @Override
  public void onLifecycleEvent(LifecycleEvent.Data lifecycleEvent) {}

  @Override
  public void onSessionStarted() {}

  @Override
  public void onSessionFinished() {}

  /**
   * Returning false tells callers that sessions are turned off.
   */
  @Override
  public boolean isSessionEnabled() {
    return false;
  }

  @Override
  public void onSessionError() {}
}
