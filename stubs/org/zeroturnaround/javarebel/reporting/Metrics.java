/*
 * Stand-in for the maker's metrics library. There is no analytics backend here: every send fails,
 * and each interceptor is told so.
 */
package org.zeroturnaround.javarebel.reporting;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.LoggerFactory;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

public class Metrics {

  public void sendConnectivityMessage(boolean isOffline) {
    try {
      send(new ReportMessage("connectivity", Map.of("offline", isOffline)));
    } catch (IOException e) {
      LoggerFactory.getLogger(Metrics.class).info(e.getMessage());
    }
  }

  public void sendActivationMessage(Licensing.SDKLicenseInfo info, Map<String, Object> extra,
                                    MessageInterceptor browserInterceptor, MessageInterceptor coreInterceptor) {
    Map<String, Object> properties = new HashMap<>(extra);
    properties.put("license-type", info.getLicenseType());
    ReportMessage message = new ReportMessage("activation", properties);
    browserInterceptor.intercept(message, () -> send(message));
    coreInterceptor.intercept(message, () -> send(message));
  }

  private Void send(ReportMessage message) throws IOException {
    throw new IOException("No analytics backend here: " + message + " not sent");
  }
}
