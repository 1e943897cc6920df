/*
 * Stand-in for the maker's metrics library: one event and its properties.
 */
package org.zeroturnaround.javarebel.reporting.model;

import java.util.Map;

public class ReportMessage {
  private final String event;
  private final Map<String, Object> properties;

  public ReportMessage(String event, Map<String, Object> properties) {
    this.event = event;
    this.properties = properties;
  }

  @Override
  public String toString() {
    return event + properties;
  }
}
