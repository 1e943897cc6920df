/*
 * Stand-in for the licensing backend's message type (the maker's, can't be had here).
 */
package org.zeroturnaround.javarebel;

public class LicensingMessage {
  private final String text;

  public LicensingMessage(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  @Override
  public String toString() {
    return text;
  }
}
