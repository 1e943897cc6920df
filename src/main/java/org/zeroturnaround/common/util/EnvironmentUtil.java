/*
 * Works out the host OS, the CPU architecture and the Java feature version once, when the class
 * loads. It reads them from a freshly initialized copy of the system properties and returns them
 * through static getters.
 */
package org.zeroturnaround.common.util;

import java.util.Locale;
import java.util.Properties;

/**
 * Utility class to evaluate the environment.
 */
public class EnvironmentUtil {

  /**
   * This field must stay first: the fields below are initialized in textual order and read it, so
   * moving it lower would leave it null when they run.
   */
  private static final Properties cleanProp = getProperties();

  private static final int javaVersion = evalJavaVersion();

  private static final boolean isWindows = cleanProp.getProperty("os.name").toUpperCase(Locale.ENGLISH).contains("NDOWS");
  private static final boolean isMac = cleanProp.getProperty("os.name").toUpperCase(Locale.ENGLISH).contains("MAC");
  private static final boolean isLinux = cleanProp.getProperty("os.name").toUpperCase(Locale.ENGLISH).contains("LINUX");
  private static final String OS_ARCH = cleanProp.getProperty("os.arch", "");

  /** @return true if Windows */
  public static boolean isWindows() {
    return isWindows;
  }

  /** @return true if Linux */
  public static boolean isLinux() {
    return isLinux;
  }

  /** @return true if Mac */
  public static boolean isMac() {
    return isMac;
  }

  /** @return true 64 bits */
  public static boolean is64Bit() {
    return OS_ARCH.contains("64");
  }

  private static Properties getProperties() {
    Properties originalProperties = System.getProperties();
    // With null, the next getProperties call builds a new default set; the original object is put
    // back right after.
    System.setProperties(null);
    Properties result = System.getProperties();
    System.setProperties(originalProperties);
    return result;
  }

  private static int evalJavaVersion() {
    String version = cleanProp.getProperty("java.version");
    if (version.startsWith("1.")) {
      // Legacy form: "1.8.0_292" yields the single character at index 2, which is 8.
      return Integer.parseInt(version.substring(2, 3));
    }

    // support for Java 9+ versioning schemes
    int dotPos = version.indexOf('.');
    int dashPos = version.indexOf('-');
    // Cuts at the first dot, else at the first dash, else keeps the whole string: "17.0.2" gives
    // 17, "21-ea" gives 21 and "11" gives 11.
    return Integer.parseInt(version.substring(0, dotPos > -1 ? dotPos : dashPos > -1 ? dashPos : version.length()));
  }

  public static boolean hasJava17() {
    return javaVersion >= 17;
  }

  public static boolean isAmd64() {
    return OS_ARCH.equals("amd64");
  }

}
