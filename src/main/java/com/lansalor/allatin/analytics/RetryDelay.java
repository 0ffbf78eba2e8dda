/*
 * Wraps an exponential backoff and scales every delay it returns by a fresh random factor, so that
 * repeated retries drawn from it spread out instead of landing at identical moments.
 */
package com.lansalor.allatin.analytics;

import java.util.Random;

import app.admin.can.core.services.concurrency.retry.Backoff;
import app.admin.can.core.services.concurrency.retry.ExponentialBackoff;

/** The exponential backoff's delay, spread at random by ± the jitter (0.1 = 10 %). */
class RetryDelay implements Backoff {
  private final ExponentialBackoff backoff;
  private final double jitter;
  private final Random random = new Random();

  RetryDelay(ExponentialBackoff backoff, double jitter) {
    this.backoff = backoff;
    this.jitter = jitter;
  }

  @Override
  public long getDelayMillis(int retries) {
    // The factor is uniform in [1 - jitter, 1 + jitter); with jitter 0.1 a 1000 ms backoff becomes
    // anywhere from 900 to just under 1100 ms.
    double factor = 1 - jitter + 2 * jitter * random.nextDouble();
    return (long) (backoff.getDelayMillis(retries) * factor);
  }
}
