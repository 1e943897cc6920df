/*
 * A licence as the client reports it: the backend's licence, the message that explains it and the
 * state of its activation, each of which may be missing.
 */
package org.zeroturnaround.jrebel.client.licensing;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingMessage;

public class LicensingStatus {

  /**
   * Null when the status comes from a failed activation or stands for no result yet, as in the
   * Watcher's initial value.
   */
  public final Licensing.SDKLicenseInfo license;
  private final ActivationStatus activationStatus;
  private final LicensingMessage message;

  public LicensingStatus(Licensing.SDKLicenseInfo license) {
    this(license, null, null);
  }

  public LicensingStatus(Licensing.SDKLicenseInfo license, ActivationStatus activationStatus) {
    this(license, activationStatus, null);
  }

  public LicensingStatus(Licensing.SDKLicenseInfo license, LicensingMessage message) {
    this(license, null, message);
  }

  /**
   * The fault code and message go into the ActivationStatus, and the message is also kept here, so
   * toString shows it twice. isValid is false because there is no licence.
   */
  public LicensingStatus(Licensing.ActivationException e) {
    this(null, new ActivationStatus(e.getFaultCode(), e.getErrorMessage()), e.getErrorMessage());
  }

  private LicensingStatus(Licensing.SDKLicenseInfo license, ActivationStatus activationStatus, LicensingMessage message) {
    this.license = license;
    this.activationStatus = activationStatus;
    this.message = message;
  }

  public boolean isValid() {
    return license != null && license.isValid();
  }

  public boolean hasActivationStatus() {
    return activationStatus != null;
  }

  public ActivationStatus getActivationStatus() {
    return activationStatus;
  }

  @Override
  public String toString() {
    // A refused activation with fault 1 and message m gives "LicensingStatus{valid=false,
    // message=m, activationStatus=fault 1: m}"; the tests match on substrings of it.
    return "LicensingStatus{valid=" + isValid() + ", message=" + message + ", activationStatus=" + activationStatus + "}";
  }
}
