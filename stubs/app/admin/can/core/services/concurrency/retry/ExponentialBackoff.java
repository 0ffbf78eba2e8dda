/*
 * Stand-in for the kit core's exponential backoff (outside code that can't be had): retry n waits
 * base × power^(n−1) ms.
 */
package app.admin.can.core.services.concurrency.retry;

public class ExponentialBackoff implements Backoff {
  private final long baseMillis;
  private final int power;

  public ExponentialBackoff(long baseMillis, int power) {
    this.baseMillis = baseMillis;
    this.power = power;
  }

  @Override
  public long getDelayMillis(int retries) {
    return (long) (baseMillis * Math.pow(power, retries - 1));
  }
}
