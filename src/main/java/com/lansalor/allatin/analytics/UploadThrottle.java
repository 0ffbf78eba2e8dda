package com.lansalor.allatin.analytics;

import java.util.concurrent.TimeUnit;

import app.admin.can.core.services.concurrency.retry.RetryManager;

/**
 * Refuses uploads after a failure until the retry manager allows the next try; a success resets it.
 * Times are System.nanoTime() values.
 */
class UploadThrottle {
  private final RetryManager retryManager;
  private long lastFailureTime;

  UploadThrottle(RetryManager retryManager) {
    this.retryManager = retryManager;
  }

  boolean allow(long nanoTime) {
    return retryManager.canRetry(TimeUnit.NANOSECONDS.toMillis(nanoTime - lastFailureTime));
  }

  void reset() {
    retryManager.reset();
  }

  void recordFailure(long nanoTime) {
    lastFailureTime = nanoTime;
    retryManager.recordFailure();
  }
}
