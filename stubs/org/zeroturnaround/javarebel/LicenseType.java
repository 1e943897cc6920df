/*
 * Stand-in for the licensing backend's licence types (the maker's, can't be had here).
 */
package org.zeroturnaround.javarebel;

public enum LicenseType {
  NONE, EVALUATION
}
