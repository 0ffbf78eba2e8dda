/*
 * Stand-in for the kit core's retry manager (outside code that can't be had): counts the failures
 * since the last reset, and allows a retry once the policy permits it and its delay has passed.
 */
package app.admin.can.core.services.concurrency.retry;

public class RetryManager {
  private final Backoff backoff;
  private final RetryPolicy policy;
  private int retries;
  private long delayMillis;

  public RetryManager(Backoff backoff, RetryPolicy policy) {
    this.backoff = backoff;
    this.policy = policy;
  }

  public boolean canRetry(long millisSinceFailure) {
    return retries == 0 || policy.canRetry(retries) && millisSinceFailure >= delayMillis;
  }

  public void recordFailure() {
    retries++;
    delayMillis = backoff.getDelayMillis(retries);
  }

  public void reset() {
    retries = 0;
  }
}
