/*
 * Keeps the last licensing status that the client reported, shared by all clients.
 */
package org.zeroturnaround.jrebel.client.licensing;

import org.zeroturnaround.javarebel.Licensing;

public class Watcher {

  private static final Watcher INSTANCE = new Watcher();

  private volatile LicensingStatus lastLicensingStatus = new LicensingStatus((Licensing.SDKLicenseInfo) null);

  public static Watcher getInstance() {
    return INSTANCE;
  }

  public LicensingStatus getLastLicensingStatus() {
    return lastLicensingStatus;
  }

  public void updateSomeLicensingStatus(LicensingStatus status) {
    lastLicensingStatus = status;
  }
}
