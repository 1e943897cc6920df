/*
 * Checks JRebelLicensingImpl's results against its default backend and against proxy backends that
 * fail with chosen fault codes, and also checks CachedValueKeeper and EnvironmentUtil. A
 * trial-registration server is started once on a free loopback port, and its URL is put into
 * trial.registration.url before any test runs. HeadlessTrialAPI reads that property only when the
 * class is initialized, so this order matters. The Watcher singleton is shared by every test and
 * reset before each one, while activation listeners and the preferences node persist across tests
 * and runs.
 */
package org.zeroturnaround.jrebel.client.licensing;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;

import com.sun.net.httpserver.HttpServer;
import com.zeroturnaround.javarebel.TrialRegistrationServer;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.common.util.EnvironmentUtil;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.util.CachedValueKeeper;

class JRebelLicensingImplTest {

  private static HttpServer server;
  private final JRebelLicensingImpl licensing = new JRebelLicensingImpl();

  @BeforeAll
  static void startTrialRegistration() throws Exception {
    int port;
    // Binding port 0 makes the OS pick a free port; the socket is closed so the server can bind
    // that port next.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    server = TrialRegistrationServer.start(port);
    System.setProperty("trial.registration.url", "http://127.0.0.1:" + port + "/trial");
  }

  @AfterAll
  static void stopTrialRegistration() {
    server.stop(0);
  }

  @BeforeEach
  void forgetLastStatus() {
    // Without this, an earlier test's status would stay in the singleton and could decide the
    // pending and assertSame checks.
    Watcher.getInstance().updateSomeLicensingStatus(new LicensingStatus((Licensing.SDKLicenseInfo) null));
  }

  /** A backend whose every call ends in the given handler. */
  private static Licensing backend(InvocationHandler handler) {
    // Every Licensing method lands in the handler. A checked exception that a method does not
    // declare, such as ActivationException thrown from getGuid, reaches the caller wrapped in
    // UndeclaredThrowableException.
    return (Licensing) Proxy.newProxyInstance(Licensing.class.getClassLoader(), new Class<?>[] {Licensing.class}, handler);
  }

  private static JRebelLicensingImpl on(InvocationHandler handler) {
    return new JRebelLicensingImpl(backend(handler));
  }

  private static InvocationHandler failing(int faultCode, String errorText) {
    return (proxy, method, args) -> {
      throw new Licensing.ActivationException(faultCode, errorText, new LicensingMessage(errorText));
    };
  }

  private static JRebelLicensingImpl failingWith(int faultCode, String errorText) {
    return on(failing(faultCode, errorText));
  }

  @Test
  void activateLicenseTokenStripsLineBreaksTrimsEmailAndIsRefused() {
    // The key has a CRLF and a trailing LF, and the e-mail has outer spaces. The refusal text
    // repeats the key and e-mail the backend was given, so "ABCD" and the trimmed address show
    // both were cleaned first.
    LicensingStatus status = licensing.activateLicenseToken("AB\r\nCD\n", "  me@example.com ");
    assertFalse(status.isValid());
    assertTrue(status.toString().contains("key ABCD for me@example.com refused"), status.toString());
    // The Watcher must hold the very object returned.
    assertSame(status, Watcher.getInstance().getLastLicensingStatus());
  }

  @Test
  void activateLicenseFileIsRefused() {
    LicensingStatus status = licensing.activateLicenseFile(new File("my.lic"));
    assertFalse(status.isValid());
    assertTrue(status.toString().contains("licence file my.lic refused"), status.toString());
  }

  @Test
  void licensingStatusWithoutLicenseIsNoValidLicense() {
    LicensingStatus status = licensing.getLicensingStatus();
    assertFalse(status.isValid());
    assertFalse(status.hasActivationStatus());
    // With no licence, the status carries MSG_NO_VALID_LICENSE's text and no ActivationStatus.
    assertTrue(status.toString().contains(JRebelLicensing.MSG_NO_VALID_LICENSE.getText()), status.toString());
    assertSame(status, Watcher.getInstance().getLastLicensingStatus());
  }

  @Test
  void licensingStatusAsksBackendForPendingActivationAndKeepsTimedOutOne() {
    // A PENDING (20) status in the Watcher makes the client ask the backend again, and the answer
    // must not be pending. A TIMEOUT (23) status is instead returned as the same object.
    Watcher.getInstance().updateSomeLicensingStatus(new LicensingStatus(null, new ActivationStatus(ActivationStatus.PENDING, null)));
    LicensingStatus status = licensing.getLicensingStatus();
    assertTrue(status.hasActivationStatus());
    assertFalse(status.getActivationStatus().isPending());

    LicensingStatus timedOut = new LicensingStatus(null, new ActivationStatus(ActivationStatus.TIMEOUT, null));
    Watcher.getInstance().updateSomeLicensingStatus(timedOut);
    assertSame(timedOut, licensing.getLicensingStatus());
  }

  @Test
  void expiredLicenseIsReportedAsExpired() {
    LicensingStatus status = on((proxy, method, args) -> {
      throw new Licensing.ExpiredLicenseException(2, null, new Licensing.SDKLicenseInfo(null));
    }).getLicensingStatus();
    assertTrue(status.toString().contains(JRebelLicensing.MSG_LICENSE_EXPIRED.getText()), status.toString());
  }

  @Test
  void offlineAndOnlineAreRefusedWithoutLicense() {
    assertThrows(Licensing.ActivationException.class, () -> licensing.goOffline(7));
    assertThrows(Licensing.ActivationException.class, () -> licensing.goOfflineAuto(7));
    assertThrows(Licensing.ActivationException.class, licensing::goOnline);
  }

  @Test
  void trialFootprintFollowsFaultCode() {
    // The default client gives NO_TRACE, fault 19 gives TRIAL_USED, and any other fault, here 5,
    // gives UNKNOWN.
    assertEquals(TrialFootprintState.NO_TRACE, licensing.getTrialFootprintState());
    assertEquals(TrialFootprintState.TRIAL_USED, failingWith(19, null).getTrialFootprintState());
    assertEquals(TrialFootprintState.UNKNOWN, failingWith(5, null).getTrialFootprintState());
  }

  @Test
  void trialEndDateFollowsFaultCode() {
    assertNull(licensing.getFoundTrialLicenseEndDate());
    // With fault 19 the error text is read as hexadecimal milliseconds since the epoch: "ff" is
    // 255 ms. Text that is not hex, or any other fault such as 5, gives IllegalStateException; the
    // default client gives null.
    assertEquals(255L, failingWith(19, "ff").getFoundTrialLicenseEndDate().getTimeInMillis());
    assertThrows(IllegalStateException.class, () -> failingWith(19, "not hex").getFoundTrialLicenseEndDate());
    assertThrows(IllegalStateException.class, () -> failingWith(5, "ff").getFoundTrialLicenseEndDate());
  }

  @Test
  void trialRegistrationIsAvailableWhenPingAnswers() {
    // The ping goes to the server started in @BeforeAll, which answers it with status 0.
    JRebelLicensingImpl.resetFlag();
    assertTrue(licensing.isTrialRegistrationAvailable());
  }

  @Test
  void cachedValueIsKeptUntilResetAndFailureGivesDefault() {
    AtomicInteger calls = new AtomicInteger();
    // A 60 s period keeps the second get inside the window, so the counter stays at 1 until reset
    // forces a second call; a throwing callable yields the default -1.
    CachedValueKeeper<Integer> keeper = new CachedValueKeeper<>(60000L, -1, calls::incrementAndGet);
    assertEquals(1, keeper.get());
    assertEquals(1, keeper.get());
    keeper.reset();
    assertEquals(2, keeper.get());
    assertEquals(-1, new CachedValueKeeper<Integer>(60000L, -1, () -> {
      throw new IllegalStateException();
    }).get());
  }

  @Test
  void registerTrialIsRefusedAsFault3NamingEmail() {
    // The + and & must reach the server encoded (a%2Bb%26c%40example.com). Sent raw, the server's
    // split on & would cut the e-mail and decoding would turn + into a space, so the refusal would
    // not name the address.
    LicensingStatus status = licensing.registerTrial(new TrialRegistrationFormData("a+b&c@example.com", "test"));
    assertFalse(status.isValid());
    assertTrue(status.toString().contains("fault 3"), status.toString());
    assertTrue(status.toString().contains("trial registration for a+b&c@example.com refused"), status.toString());
  }

  @Test
  void registerTrialStoresRegisteredViaAndReportsUsedEmail() {
    // Every backend call fails with fault 18, and the JSON call is answered in-process by
    // makeJsonResponse(0L, "token") instead of going to the server.
    JRebelLicensingImpl client = new JRebelLicensingImpl(backend(failing(18, "used"))) {
      @Override
      protected JSONObject getApiJsonResponse(String url) {
        return makeJsonResponse(0L, "token");
      }
    };
    // an earlier run's value would hide a write that no longer happens
    Preferences preferences = Preferences.userNodeForPackage(PreferencesWrapper.class);
    // Cleared before and after, since the node is the user's real preferences store and outlives
    // the test run.
    preferences.remove("registered-via");
    LicensingStatus status = client.registerTrial(new TrialRegistrationFormData("me@example.com", "unit-test"));
    assertTrue(status.toString().contains("fault 3"), status.toString());
    assertTrue(status.toString().contains("Email address 'me@example.com' has already been used"), status.toString());
    assertEquals("unit-test", PreferencesWrapper.getInstance().getStringPref("registered-via", null).getValue());
    preferences.remove("registered-via");
  }

  @Test
  void guidIsTheMachines() {
    assertFalse(licensing.getGuid().isEmpty());
    assertEquals(new JRebelLicensingImpl().getGuid(), licensing.getGuid());
  }

  @Test
  void licenseServerCheckAndLeaseStopReachBackend() {
    List<String> calls = new ArrayList<>();
    // The handler records each method name and returns null, which both void methods accept; the
    // list checks that each reaches the backend once, in call order.
    JRebelLicensingImpl client = on((proxy, method, args) -> {
      calls.add(method.getName());
      return null;
    });
    client.checkLicenseServerAvailability();
    client.stopLeaseManager();
    assertEquals(List.of("checkLicenseServerAvailability", "stopLeaseManager"), calls);
  }

  @Test
  void refusedActivationReachesNoActivationListener() {
    List<LicensingStatus> finished = new ArrayList<>();
    // The listener stays in the static list for the rest of the run; neither refused call may
    // notify it.
    JRebelLicensing.addActivationFinishedListener(finished::add);
    licensing.activateLicenseToken("KEY", "me@example.com");
    licensing.registerTrial(new TrialRegistrationFormData("me@example.com", null));
    assertEquals(List.of(), finished);
  }

  @Test
  void environmentMatchesSystemProperties() {
    String os = System.getProperty("os.name").toLowerCase();
    assertEquals(os.contains("linux"), EnvironmentUtil.isLinux());
    assertEquals(os.contains("windows"), EnvironmentUtil.isWindows());
    assertEquals(os.contains("mac"), EnvironmentUtil.isMac());
    assertEquals(System.getProperty("os.arch").contains("64"), EnvironmentUtil.is64Bit());
    assertEquals("amd64".equals(System.getProperty("os.arch")), EnvironmentUtil.isAmd64());
    assertTrue(EnvironmentUtil.hasJava17());
  }
}
