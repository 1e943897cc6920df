/*
 * Adapts a Licensing backend (SDKLicensingImpl by default) to the client's LicensingStatus model.
 * Each activation or offline/online call delegates to the backend and then reports a status.
 * getLicensingStatus first checks the Watcher's last known status, so a pending activation is
 * resolved before the backend's current license is read. Trial registration fetches a JSON trial
 * token over HTTP and activates it as a key. When an evaluation license becomes valid, a
 * connectivity metric is sent. A static listener attaches any activation-metric failures to each
 * valid license as its extra properties.
 */
package org.zeroturnaround.jrebel.client.licensing;

import com.zeroturnaround.javarebel.SDKLicensingImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.json.JSONObject;
import org.zeroturnaround.common.util.HttpClientBuilder;
import org.zeroturnaround.javarebel.LicenseType;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.javarebel.reporting.Metrics;
import org.zeroturnaround.javarebel.reporting.interceptors.AroundInterceptor;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.IdeMetricsInstance;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.util.CachedValueKeeper;

public class JRebelLicensingImpl extends JRebelLicensing {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebelLicensingImpl.class);

  /**
   * Static, so one cached result is shared by all instances; it is built with a 120000 ms period
   * and a callable that pings the registration endpoint. A JSON status of 0 means reachable. Any
   * other status, or any exception, including a non-200 reply mapped by getApiJsonResponse, yields
   * false.
   */
  private static final CachedValueKeeper<Boolean> TRIAL_API_ACCESSIBILITY_FLAG = new CachedValueKeeper<Boolean>(TimeUnit.MINUTES.toMillis(2L), false, new Callable<Boolean>() {
    @Override
    public Boolean call() {
      try {
        JSONObject jsonObject = getApiJsonResponse(log, HeadlessTrialAPI.JREBEL_ONLINE_REGISTRATION + "?ping");

        if (jsonObject.getLong("status") == 0L) {
          return true;
        } else {
          log.debug("Trial ping failed: {}", jsonObject.toString());
        }
      } catch (Exception e) {
        log.error("trial API accessibility check failed: " + e.getMessage());
      }

      return false;
    }
  });
  static {
    addActivationFinishedListener(new ActivationFinishedListener() {
      @Override
      public void onActivationFinished(LicensingStatus licensingStatus) {
        Licensing.SDKLicenseInfo info = licensingStatus.license;
        if (info != null && info.isValid()) {
          // Stores the Properties returned by sendActivationMessage; it is empty when neither
          // metrics interceptor failed.
          info.setExtra(sendActivationMessage(info));
        }
      }
    });
  }

  private final Licensing licensing;

  public JRebelLicensingImpl() {
    this(new SDKLicensingImpl());
  }

  protected JRebelLicensingImpl(Licensing licensing) {
    this.licensing = licensing;
  }

  @Override
  public LicensingStatus goOffline(int days) throws Licensing.ActivationException {
    licensing.goOffline(days);
    return getLicensingStatus();
  }

  @Override
  public LicensingStatus goOfflineAuto(int days) throws Licensing.ActivationException {
    licensing.goOfflineAuto(days);
    return getLicensingStatus();
  }

  @Override
  public LicensingStatus goOnline() throws Licensing.ActivationException {
    licensing.goOnline();
    return getLicensingStatus();
  }

  @Override
  public LicensingStatus activateLicenseToken(String licenseToken, String email) {
    // strip line breaks from the token
    licenseToken = licenseToken.replaceAll("(\\r|\\n)", "");
    final String userEmail = StringUtils.trimToEmpty(email);
    // A valid evaluation license from a pasted token is reported as offline connectivity, whereas
    // registerTrial reports online.
    return processOfflineTrial(doActivationAction(license -> licensing.activateFromKey(license, userEmail), licenseToken));
  }

  @Override
  public LicensingStatus activateLicenseFile(File licenseFile) {
    return doActivationAction(licensing::activateFromFile, licenseFile);
  }

  @Override
  public LicensingStatus getLicensingStatus() {
    log.debug("getLicensingStatus()");
    // Whatever status is chosen is also pushed back to the Watcher, so the next call sees it as
    // the last known status.
    LicensingStatus status = doCarefulWithFirstVersionOfLS3();
    Watcher.getInstance().updateSomeLicensingStatus(status);
    return status;
  }

  private LicensingStatus doCarefulWithFirstVersionOfLS3() {
    log.trace("doCarefulWithFirstVersionOfLS3");
    // inquire last known
    final LicensingStatus lastKnownStatus = Watcher.getInstance().getLastLicensingStatus();
    log.trace("lastKnownStatus {}", lastKnownStatus);
    // Only a pending, timed-out or email-failed last activation changes the path; every other
    // case, including no activation status, reads the backend directly.
    if (lastKnownStatus.hasActivationStatus()) {
      ActivationStatus lastActivationStatus = lastKnownStatus.getActivationStatus();
      if (lastActivationStatus.isPending()) {
        // ask the licensing backend for the current activation state
        ActivationStatus activationStatus = this.getActivationStatus();
        if (activationStatus.isConfirmed() || activationStatus.isActivated()) {
          // activation went through; fetch the license and finish activating it
          LicensingStatus activatedStatus = getLicensingStatusDirectly();
          // Sends the already fetched license through doActivationAction with an identity action,
          // so the shared activation handling runs for it; invalid statuses are skipped.
          doActivateFromPendingLsClient(activatedStatus);
          return activatedStatus;
        } else {
          // still showing pending
          return new LicensingStatus(lastKnownStatus.license, activationStatus);
        }

      } else if (lastActivationStatus.isTimeout() || lastActivationStatus.isConfirmationEmailFailed()) {
        // These outcomes are returned from the cache without asking the backend again.
        return lastKnownStatus;
      }
    }
    return getLicensingStatusDirectly();
  }

  private void doActivateFromPendingLsClient(LicensingStatus licensingStatus) {
    if (!licensingStatus.isValid()) {
      return;
    }
    doActivationAction(license -> license, licensingStatus.license);
  }

  private LicensingStatus getLicensingStatusDirectly() {
    log.debug("getLicensingStatus");
    try {
      Licensing.SDKLicenseInfo license = licensing.getCurrentLicense();
      if (license.isValid()) {
        return new LicensingStatus(license);
      } else {
        LicensingMessage errorMessage = license.getErrorMessage();
        // A missing message, or the backend's no-license-found text, are both turned into the same
        // MSG_NO_VALID_LICENSE.
        if (errorMessage == null) {
          errorMessage = MSG_NO_VALID_LICENSE;
        } else if ("UNABLE TO INITIALIZE LICENSING - NO LICENSE FOUND".equals(errorMessage.getText())) {
          errorMessage = MSG_NO_VALID_LICENSE;
        }
        return new LicensingStatus(license, errorMessage);
      }
    } catch (Licensing.ExpiredLicenseException e) {
      return new LicensingStatus(e.getLicenseInfo(), MSG_LICENSE_EXPIRED);
    } catch (Licensing.ActivationException e) {
      log.debug("got ActivationException with faultCode: {}", e.getFaultCode());
      return new LicensingStatus(e);
    }
  }

  @Override
  TrialFootprintState getTrialFootprintState() {
    // The outcome comes only from whether wasEvalHere throws: no exception means NO_TRACE, fault
    // code 19 means TRIAL_USED, and any other fault means UNKNOWN.
    try {
      licensing.wasEvalHere();
      return TrialFootprintState.NO_TRACE;
    } catch (Licensing.ActivationException ex) {
      if (ex.getFaultCode() == 19) {
        return TrialFootprintState.TRIAL_USED;
      }
      return TrialFootprintState.UNKNOWN;
    }
  }

  @Override
  public Calendar getFoundTrialLicenseEndDate() {
    // A date is produced only through the exception path. A normal return from getTrialEnd falls
    // through to the IllegalStateException at the end, as does an unparseable text or any other
    // fault code.
    try {
      licensing.getTrialEnd();

    } catch (Licensing.ActivationException ex) {
      // Fault code 11 means there is no trial end to report, so null is returned.
      if (ex.getFaultCode() == 11) {
        return null;
      } else if (ex.getFaultCode() == 19) {
        // the error text carries the trial end time as hex milliseconds
        try {
          Calendar newcal = Calendar.getInstance();
          // For example, the error text "ff" parses as 255, that is, 255 ms after the epoch.
          newcal.setTimeInMillis(Long.parseLong(ex.getErrorText(), 16));
          return newcal;
        } catch (Exception exo) {
          // ignore
        }
      }
    }
    throw new IllegalStateException();
  }

  private ActivationStatus getActivationStatus() {
    log.debug("getActivationStatus()");
    // getPendingStatus returns the exception object instead of throwing it; its fault code and
    // message are copied into an ActivationStatus.
    Licensing.ActivationException status = licensing.getPendingStatus();
    log.debug("Got activation status: {}", status.getErrorMessage());
    return new ActivationStatus(status.getFaultCode(), status.getErrorMessage());
  }

  @Override
  public boolean isTrialRegistrationAvailable() {
    try {
      // Exceptions from the cache are caught here, so callers only ever see true or false.
      return TRIAL_API_ACCESSIBILITY_FLAG.get();
    } catch (Exception ex) {
      return false;
    }
  }

  @Override
  public LicensingStatus registerTrial(final TrialRegistrationFormData data) {
    final String registeredVia = data.getRegisteredVia();
    // The request URL is the endpoint, followed by data's string form and, only when registeredVia
    // is set, a registered_via parameter.
    String jsonRequestUrl = HeadlessTrialAPI.JREBEL_ONLINE_REGISTRATION + data.toString() + (registeredVia != null ? "&registered_via=" + registeredVia : "");
    return processOnlineTrial(doActivationAction(new ActivationAction<String>() {
      @Override
      public Licensing.SDKLicenseInfo activate(String licenseInput) throws Licensing.ActivationException {
        try {
          JSONObject jsonObject = getApiJsonResponse(licenseInput);
          String trialToken = jsonObject.optString("content", null);
          // A non-zero status covers the synthetic replies too: -1 for a null URL, or the HTTP
          // code, such as 404, for a non-200 answer.
          if (jsonObject.getLong("status") != 0L || trialToken == null) {
            log.debug(jsonObject.toString());
            throw new Licensing.ActivationException(3, null, new LicensingMessage(jsonObject.toString()));
          }
          if (registeredVia != null) {
            // The preference is written only after a good response and before the key is
            // activated, so it is kept even if activateFromKey then fails.
            PreferencesWrapper.getInstance().getStringPref("registered-via", null).setValue(registeredVia);
          }
          return licensing.activateFromKey(trialToken, null);
        } catch (Exception e) {
          // The fault-3 exception thrown above is also caught here and wrapped again. Every
          // failure therefore leaves as fault code 3, and only fault code 18 gets its text
          // replaced with the email message.
          String overriddenMessage = e.getMessage();
          if (e instanceof Licensing.ActivationException) {
            Licensing.ActivationException ae = (Licensing.ActivationException) e;
            log.debug("Failed to register trial: " + ae.getFaultCode() + ". " + ae);
            if (18 == ae.getFaultCode()) {
              overriddenMessage = "Email address '" + data.getEmail() + "' has already been used. \"status\":-4";
            }
          }
          log.debug("Failed to register trial: " + e.toString());
          throw new Licensing.ActivationException(3, null, new LicensingMessage(overriddenMessage));
        }
      }
    }, jsonRequestUrl));
  }

  @Override
  public String getGuid() {
    return licensing.getGuid();
  }

  @Override
  public void checkLicenseServerAvailability() {
    licensing.checkLicenseServerAvailability();
  }

  protected JSONObject getApiJsonResponse(String url) throws IOException {
    return getApiJsonResponse(log, url);
  }

  private static JSONObject getApiJsonResponse(Log log, String url) throws IOException {
    if (url == null) {
      // Returns the same status/content shape as a real reply, so callers check one field for
      // every outcome.
      return makeJsonResponse(-1L, "Empty URL");
    }

    log.trace("getApiJsonResponse url=" + url);

    CloseableHttpClient httpclient = new HttpClientBuilder().build();
    ClassicHttpResponse response = httpclient.execute(new HttpGet(url));
    int statusCode = response.getCode();
    log.debug(url + " - status:" + statusCode);

    if (statusCode != 200) {
      // A non-200 reply becomes status equal to the HTTP code and content equal to the reason
      // phrase, and the body is not read.
      return makeJsonResponse(statusCode, response.getReasonPhrase());
    }

    BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

    try {
      StringBuilder result = new StringBuilder();
      String line;
      while ((line = rd.readLine()) != null) {
        // Lines are joined without separators, which is fine for JSON because line breaks in it
        // are only whitespace.
        result.append(line);
      }
      EntityUtils.consume(response.getEntity());

      log.trace("result " + result.toString());

      return new JSONObject(result.toString());
    } finally {
      // The reader and the client are closed quietly whether or not parsing succeeds, so a close
      // error cannot hide a parse exception.
      IOUtils.closeQuietly(rd);
      IOUtils.closeQuietly(httpclient);
    }
  }

  protected static JSONObject makeJsonResponse(long statusCode, String content) {
    JSONObject result = new JSONObject();
    result.put("status", statusCode);
    result.put("content", content);
    return result;
  }

  private LicensingStatus processOnlineTrial(LicensingStatus result) {
    // Only a non-null, valid license of type EVALUATION triggers the metric.
    if (isValidEvaluation(result)) {
      sendConnectivityMessage(false);
    }
    return result;
  }

  private LicensingStatus processOfflineTrial(LicensingStatus result) {
    if (isValidEvaluation(result)) {
      sendConnectivityMessage(true);
    }
    return result;
  }

  private boolean isValidEvaluation(LicensingStatus result) {
    return result != null && result.isValid() && LicenseType.EVALUATION == result.license.getLicenseType();
  }

  private void sendConnectivityMessage(boolean isOffline) {
    log.info("Sending connectivity message");
    Metrics metrics = IdeMetricsInstance.getInstance();
    metrics.sendConnectivityMessage(isOffline);
  }

  /**
   * @return A {@code Properties} object containing the following properties upon failure:
   *     {@code mixpanel-browser-issue} - if the browser-issue interceptor backend call was unsuccessful.
   *     {@code mixpanel-core-issue} - if the core interceptor backend call was unsuccessful.
   */
  private static Properties sendActivationMessage(Licensing.SDKLicenseInfo info) {
    final Properties errors = new Properties();
    log.info("Sending activation message");
    Metrics metrics = IdeMetricsInstance.getInstance();
    // The two interceptors write into the same errors object, so failures from both backend calls
    // end up together under separate labels.
    metrics.sendActivationMessage(info, getExtraPropertiesForActivation(),
            errorCapturingInterceptor(errors, "mixpanel-browser-issue"),
            errorCapturingInterceptor(errors, "mixpanel-core-issue"));
    return errors;
  }

  private static MessageInterceptor errorCapturingInterceptor(final Properties errors, final String label) {
    return new AroundInterceptor() {
      @Override
      protected void onFailure(ReportMessage message, Exception e) {
        // Falls back to the exception's class name when its message is null, because Properties
        // rejects null values.
        errors.setProperty(label, e.getMessage() != null ? e.getMessage() : e.getClass().getName());
      }
    };
  }

  private static Map<String, Object> getExtraPropertiesForActivation() {
    return JRebelClientAdapter.getInstance().getClientSettings().getMetricsProperties();
  }

  @Override
  public void stopLeaseManager() {
    this.licensing.stopLeaseManager();
  }

  public static void resetFlag() {
    // Acts on the static flag, so it affects all instances, not just this one.
    TRIAL_API_ACCESSIBILITY_FLAG.reset();
  }
}
