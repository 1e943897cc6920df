/*
 * A caller of the licensing client: runs each public job once with the values from its command
 * line (licence token, e-mail, licence file, trial e-mail, offline days) and prints the results.
 */
package org.zeroturnaround.jrebel.client.example;

import java.io.File;
import java.util.concurrent.Callable;

import org.zeroturnaround.common.util.EnvironmentUtil;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensingImpl;
import org.zeroturnaround.jrebel.client.licensing.TrialRegistrationFormData;

public class LicensingExample {

  public static void main(String[] args) {
    JRebelLicensingImpl licensing = new JRebelLicensingImpl();
    // Parsed before any job runs and outside print's try, so fewer than five arguments, or a
    // non-numeric fifth one, ends main with an uncaught exception before anything is printed. Past
    // this line every args index used below exists.
    int days = Integer.parseInt(args[4]);
    print("activateLicenseToken", () -> licensing.activateLicenseToken(args[0], args[1]));
    print("activateLicenseFile", () -> licensing.activateLicenseFile(new File(args[2])));
    print("getLicensingStatus", licensing::getLicensingStatus);
    print("goOffline", () -> licensing.goOffline(days));
    print("goOfflineAuto", () -> licensing.goOfflineAuto(days));
    print("goOnline", licensing::goOnline);
    print("getFoundTrialLicenseEndDate", licensing::getFoundTrialLicenseEndDate);
    print("isTrialRegistrationAvailable", licensing::isTrialRegistrationAvailable);
    JRebelLicensingImpl.resetFlag();
    print("registerTrial", () -> licensing.registerTrial(new TrialRegistrationFormData(args[3], "example")));
    print("getGuid", licensing::getGuid);
    // The two void operations are wrapped to return "done", since a Callable must yield a value;
    // print reaches that value only when the call did not throw.
    print("checkLicenseServerAvailability", () -> {
      licensing.checkLicenseServerAvailability();
      return "done";
    });
    print("stopLeaseManager", () -> {
      licensing.stopLeaseManager();
      return "done";
    });
    System.out.println("windows=" + EnvironmentUtil.isWindows() + " linux=" + EnvironmentUtil.isLinux() + " mac=" + EnvironmentUtil.isMac()
        + " 64bit=" + EnvironmentUtil.is64Bit() + " java17=" + EnvironmentUtil.hasJava17() + " amd64=" + EnvironmentUtil.isAmd64());
  }

  /**
   * Runs the job once and prints its result by string concatenation, so a null result shows as
   * "null". Any Exception is caught and printed so the remaining jobs still run, while an Error
   * still ends main.
   */
  private static void print(String job, Callable<?> call) {
    try {
      System.out.println(job + ": " + call.call());
    } catch (Exception e) {
      System.out.println(job + " failed: " + e);
    }
  }
}
