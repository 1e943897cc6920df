/*
 * What a user enters to register a trial. Its string form is the query string of the request.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class TrialRegistrationFormData {

  private final String email;
  private final String registeredVia;

  public TrialRegistrationFormData(String email, String registeredVia) {
    this.email = email;
    this.registeredVia = registeredVia;
  }

  public String getEmail() {
    return email;
  }

  public String getRegisteredVia() {
    return registeredVia;
  }

  @Override
  public String toString() {
    return "?email=" + URLEncoder.encode(email, StandardCharsets.UTF_8);
  }
}
