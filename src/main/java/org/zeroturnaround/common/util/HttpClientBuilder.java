/*
 * Builds the client's HTTP client, which honours the system properties (proxy, TLS and so on).
 */
package org.zeroturnaround.common.util;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;

public class HttpClientBuilder {

  public CloseableHttpClient build() {
    return HttpClients.createSystem();
  }
}
