/*
 * Stand-in for the maker's metrics library: runs the send and reports its failure.
 */
package org.zeroturnaround.javarebel.reporting.interceptors;

import java.util.concurrent.Callable;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

public abstract class AroundInterceptor implements MessageInterceptor {

  @Override
  public void intercept(ReportMessage message, Callable<?> send) {
    try {
      send.call();
    } catch (Exception e) {
      onFailure(message, e);
    }
  }

  protected abstract void onFailure(ReportMessage message, Exception e);
}
