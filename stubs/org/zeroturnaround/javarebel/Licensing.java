/*
 * Stand-in for the licensing backend's API, which is the maker's and can't be had here: only the
 * members the client calls. Its licences are never valid; SDKLicensingImpl always refuses.
 */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.util.Properties;

public interface Licensing {

  void goOffline(int days) throws ActivationException;

  void goOfflineAuto(int days) throws ActivationException;

  void goOnline() throws ActivationException;

  SDKLicenseInfo activateFromKey(String key, String email) throws ActivationException;

  SDKLicenseInfo activateFromFile(File file) throws ActivationException;

  SDKLicenseInfo getCurrentLicense() throws ActivationException;

  void wasEvalHere() throws ActivationException;

  void getTrialEnd() throws ActivationException;

  /** @return the state of the last activation, as an exception that is not thrown */
  ActivationException getPendingStatus();

  String getGuid();

  void checkLicenseServerAvailability();

  void stopLeaseManager();

  /** A licence as the stand-in holds it: never valid, with the reason why. */
  class SDKLicenseInfo {
    private final LicensingMessage errorMessage;
    private Properties extra = new Properties();

    public SDKLicenseInfo(LicensingMessage errorMessage) {
      this.errorMessage = errorMessage;
    }

    public boolean isValid() {
      return false;
    }

    public LicensingMessage getErrorMessage() {
      return errorMessage;
    }

    public LicenseType getLicenseType() {
      return LicenseType.NONE;
    }

    public void setExtra(Properties extra) {
      this.extra = extra;
    }
  }

  class ActivationException extends Exception {
    private final int faultCode;
    private final String errorText;
    private final LicensingMessage errorMessage;

    public ActivationException(int faultCode, String errorText, LicensingMessage errorMessage) {
      super(errorMessage != null ? errorMessage.getText() : errorText);
      this.faultCode = faultCode;
      this.errorText = errorText;
      this.errorMessage = errorMessage;
    }

    public int getFaultCode() {
      return faultCode;
    }

    public String getErrorText() {
      return errorText;
    }

    public LicensingMessage getErrorMessage() {
      return errorMessage;
    }
  }

  class ExpiredLicenseException extends ActivationException {
    private final SDKLicenseInfo licenseInfo;

    public ExpiredLicenseException(int faultCode, LicensingMessage errorMessage, SDKLicenseInfo licenseInfo) {
      super(faultCode, null, errorMessage);
      this.licenseInfo = licenseInfo;
    }

    public SDKLicenseInfo getLicenseInfo() {
      return licenseInfo;
    }
  }
}
