/*
 * Where trials are registered: the system property trial.registration.url, by default the
 * trial-registration stand-in on this machine.
 */
package org.zeroturnaround.jrebel.client.licensing;

public class HeadlessTrialAPI {

  public static final String JREBEL_ONLINE_REGISTRATION = System.getProperty("trial.registration.url", "http://localhost:8642/trial");
}
