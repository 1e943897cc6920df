/*
 * What the client takes from its host: loggers and settings. One instance is shared.
 */
package org.zeroturnaround.jrebel.client.spi;

import java.util.Map;

import org.slf4j.LoggerFactory;
import org.zeroturnaround.jrebel.client.logger.Log;

public class JRebelClientAdapter {

  private static final JRebelClientAdapter INSTANCE = new JRebelClientAdapter();

  private final ClientSettings clientSettings = new ClientSettings();

  public static JRebelClientAdapter getInstance() {
    return INSTANCE;
  }

  public Log getLogger(Class<?> clazz) {
    return new Log(LoggerFactory.getLogger(clazz));
  }

  public ClientSettings getClientSettings() {
    return clientSettings;
  }

  public static class ClientSettings {

    /** @return the properties sent with the activation metric: the client's OS and Java */
    public Map<String, Object> getMetricsProperties() {
      return Map.of("os.name", System.getProperty("os.name"), "java.version", System.getProperty("java.version"));
    }
  }
}
