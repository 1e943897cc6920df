/*
 * Stand-in for the maker's metrics library: wraps the sending of one report message.
 */
package org.zeroturnaround.javarebel.reporting.interceptors;

import java.util.concurrent.Callable;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

public interface MessageInterceptor {
  void intercept(ReportMessage message, Callable<?> send);
}
