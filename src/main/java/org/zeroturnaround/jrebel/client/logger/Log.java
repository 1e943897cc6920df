/*
 * The client's logger, on SLF4J.
 */
package org.zeroturnaround.jrebel.client.logger;

import org.slf4j.Logger;

/**
 * Forwards each call unchanged to the SLF4J logger. Formats therefore use {} placeholders, and a
 * trailing Throwable not used by a placeholder is logged with its stack trace.
 */
public class Log {

  private final Logger logger;

  public Log(Logger logger) {
    this.logger = logger;
  }

  public void trace(String format, Object... args) {
    logger.trace(format, args);
  }

  public void debug(String format, Object... args) {
    logger.debug(format, args);
  }

  public void info(String format, Object... args) {
    logger.info(format, args);
  }

  public void error(String format, Object... args) {
    logger.error(format, args);
  }
}
