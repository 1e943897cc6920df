/*
 * The state of an activation, as the backend's fault code and message tell it.
 */
package org.zeroturnaround.jrebel.client.licensing;

import org.zeroturnaround.javarebel.LicensingMessage;

public class ActivationStatus {

  /**
   * Fault codes of the activation states; any other code, such as the 1 of a refusal, makes every
   * is-method below return false.
   */
  public static final int PENDING = 20;
  public static final int CONFIRMED = 21;
  public static final int ACTIVATED = 22;
  public static final int TIMEOUT = 23;
  public static final int CONFIRMATION_EMAIL_FAILED = 24;

  private final int faultCode;
  private final LicensingMessage message;

  public ActivationStatus(int faultCode, LicensingMessage message) {
    this.faultCode = faultCode;
    this.message = message;
  }

  public boolean isPending() {
    return faultCode == PENDING;
  }

  public boolean isConfirmed() {
    return faultCode == CONFIRMED;
  }

  public boolean isActivated() {
    return faultCode == ACTIVATED;
  }

  public boolean isTimeout() {
    return faultCode == TIMEOUT;
  }

  public boolean isConfirmationEmailFailed() {
    return faultCode == CONFIRMATION_EMAIL_FAILED;
  }

  @Override
  public String toString() {
    // Code 3 with message "x" renders as "fault 3: x"; a null message prints as "null".
    return "fault " + faultCode + ": " + message;
  }
}
