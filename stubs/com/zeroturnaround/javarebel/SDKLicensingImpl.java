/*
 * Stand-in for the maker's licensing backend, which can't be had here. It stands in for a licence
 * server and always refuses: no key, file, setting or date gives a valid licence.
 */
package com.zeroturnaround.javarebel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.slf4j.LoggerFactory;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingMessage;

public class SDKLicensingImpl implements Licensing {

  /** The fault code of every refusal: there is no licence server to ask. */
  public static final int NO_LICENSE_SERVER = 1;

  private static final String GUID = UUID.nameUUIDFromBytes((System.getProperty("user.name") + System.getProperty("user.home")
      + System.getProperty("os.name") + System.getProperty("os.arch")).getBytes(StandardCharsets.UTF_8)).toString();

  private static ActivationException refused(String what) {
    return new ActivationException(NO_LICENSE_SERVER, null, new LicensingMessage("No licence server here: " + what + " refused"));
  }

  @Override
  public void goOffline(int days) throws ActivationException {
    throw refused("going offline for " + days + " days without a licence");
  }

  @Override
  public void goOfflineAuto(int days) throws ActivationException {
    throw refused("going offline automatically for " + days + " days without a licence");
  }

  @Override
  public void goOnline() throws ActivationException {
    throw refused("going online without a licence");
  }

  @Override
  public SDKLicenseInfo activateFromKey(String key, String email) throws ActivationException {
    throw refused("key " + key + " for " + email);
  }

  @Override
  public SDKLicenseInfo activateFromFile(File file) throws ActivationException {
    throw refused("licence file " + file);
  }

  @Override
  public SDKLicenseInfo getCurrentLicense() {
    return new SDKLicenseInfo(new LicensingMessage("UNABLE TO INITIALIZE LICENSING - NO LICENSE FOUND"));
  }

  @Override
  public void wasEvalHere() {
    // no trial has left a trace here
  }

  @Override
  public void getTrialEnd() throws ActivationException {
    throw new ActivationException(11, null, new LicensingMessage("No trial licence found"));
  }

  @Override
  public ActivationException getPendingStatus() {
    return refused("activation");
  }

  @Override
  public String getGuid() {
    return GUID;
  }

  @Override
  public void checkLicenseServerAvailability() {
    LoggerFactory.getLogger(SDKLicensingImpl.class).info("No licence server available");
  }

  @Override
  public void stopLeaseManager() {
    // no licence, so no lease to stop
  }
}
