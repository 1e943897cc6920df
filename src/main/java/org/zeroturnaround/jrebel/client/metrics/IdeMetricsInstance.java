/*
 * The one Metrics that the client sends its metrics through.
 */
package org.zeroturnaround.jrebel.client.metrics;

import org.zeroturnaround.javarebel.reporting.Metrics;

public class IdeMetricsInstance {

  private static final Metrics INSTANCE = new Metrics();

  public static Metrics getInstance() {
    return INSTANCE;
  }
}
