/*
 * The client's licensing operations. doActivationAction runs one activation against the backend,
 * turns its outcome into a LicensingStatus, hands a valid one to every registered listener and
 * pushes the result to the Watcher.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingMessage;

public abstract class JRebelLicensing {

  public static final LicensingMessage MSG_NO_VALID_LICENSE = new LicensingMessage("No valid license found");
  public static final LicensingMessage MSG_LICENSE_EXPIRED = new LicensingMessage("License has expired");

  /**
   * Static, so every licensing instance notifies the same listeners, and a listener stays
   * registered for the life of the class. The copy-on-write list lets a listener be added while
   * another thread is notifying; the running loop sees the list as it was when the loop began.
   */
  private static final List<ActivationFinishedListener> listeners = new CopyOnWriteArrayList<>();

  public interface ActivationFinishedListener {
    void onActivationFinished(LicensingStatus licensingStatus);
  }

  public interface ActivationAction<T> {
    Licensing.SDKLicenseInfo activate(T input) throws Licensing.ActivationException;
  }

  public static void addActivationFinishedListener(ActivationFinishedListener listener) {
    listeners.add(listener);
  }

  /**
   * Every caught outcome ends in a status that is pushed to the Watcher and returned, and only a
   * valid licence reaches the listeners. A RuntimeException from the action or a listener is not
   * caught, so the Watcher then keeps its previous status.
   */
  protected <T> LicensingStatus doActivationAction(ActivationAction<T> action, T input) {
    LicensingStatus status;
    try {
      Licensing.SDKLicenseInfo license = action.activate(input);
      if (license.isValid()) {
        status = new LicensingStatus(license);
        for (ActivationFinishedListener listener : listeners) {
          listener.onActivationFinished(status);
        }
      } else {
        LicensingMessage errorMessage = license.getErrorMessage();
        // An invalid licence without its own error message is reported as MSG_NO_VALID_LICENSE.
        status = new LicensingStatus(license, errorMessage != null ? errorMessage : MSG_NO_VALID_LICENSE);
      }
    } catch (Licensing.ExpiredLicenseException e) {
      status = new LicensingStatus(e.getLicenseInfo(), MSG_LICENSE_EXPIRED);
    } catch (Licensing.ActivationException e) {
      // Other failures carry no licence; their fault code becomes the status's ActivationStatus.
      status = new LicensingStatus(e);
    }
    Watcher.getInstance().updateSomeLicensingStatus(status);
    return status;
  }

  /**
   * Unlike the activation methods, these three declare ActivationException, so a refusal can reach
   * the caller as an exception instead of a status.
   */
  public abstract LicensingStatus goOffline(int days) throws Licensing.ActivationException;

  public abstract LicensingStatus goOfflineAuto(int days) throws Licensing.ActivationException;

  public abstract LicensingStatus goOnline() throws Licensing.ActivationException;

  public abstract LicensingStatus activateLicenseToken(String licenseToken, String email);

  public abstract LicensingStatus activateLicenseFile(File licenseFile);

  public abstract LicensingStatus getLicensingStatus();

  abstract TrialFootprintState getTrialFootprintState();

  public abstract Calendar getFoundTrialLicenseEndDate();

  public abstract boolean isTrialRegistrationAvailable();

  public abstract LicensingStatus registerTrial(TrialRegistrationFormData data);

  public abstract String getGuid();

  public abstract void checkLicenseServerAvailability();

  public abstract void stopLeaseManager();
}
