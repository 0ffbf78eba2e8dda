package com.lansalor.allatin.analytics;

/** The activity lifecycle events that a session records. */
class LifecycleEvent {

  enum Type {
    START,
    RESUME,
    PAUSE,
    STOP
  }

  /** One lifecycle event of an activity in a session. */
  static class Data {
    final String sessionId;
    final Type type;
    final String activityName;

    Data(String sessionId, Type type, String activityName) {
      this.sessionId = sessionId;
      this.type = type;
      this.activityName = activityName;
    }
  }
}
