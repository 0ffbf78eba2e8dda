/* Stand-in for the kit core's retry policy (outside code that can't be had): at most n retries. */
package app.admin.can.core.services.concurrency.retry;

public class RetryPolicy {
  private final int maxRetries;

  public RetryPolicy(int maxRetries) {
    this.maxRetries = maxRetries;
  }

  public boolean canRetry(int retries) {
    return retries <= maxRetries;
  }
}
