/* Stand-in for the kit core's backoff type (outside code that can't be had). */
package app.admin.can.core.services.concurrency.retry;

public interface Backoff {
  /** The delay before retry number {@code retries} (1 for the first retry). */
  long getDelayMillis(int retries);
}
