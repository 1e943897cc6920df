/*
 * Keeps the value a callable gives for a period, then asks it again. When the callable fails, the
 * default is returned and nothing is kept.
 */
package org.zeroturnaround.jrebel.client.util;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class CachedValueKeeper<T> {

  private final long periodNanos;
  private final T defaultValue;
  private final Callable<T> callable;
  private T value;
  private long fetchedAt;
  private boolean cached;

  public CachedValueKeeper(long periodMillis, T defaultValue, Callable<T> callable) {
    this.periodNanos = TimeUnit.MILLISECONDS.toNanos(periodMillis);
    this.defaultValue = defaultValue;
    this.callable = callable;
  }

  public synchronized T get() {
    long now = System.nanoTime();
    if (!cached || now - fetchedAt >= periodNanos) {
      try {
        value = callable.call();
      } catch (Exception e) {
        return defaultValue;
      }
      fetchedAt = now;
      cached = true;
    }
    return value;
  }

  public synchronized void reset() {
    cached = false;
    value = null;
  }
}
