/*
 * The client's preferences, stored with java.util.prefs for this user.
 */
package org.zeroturnaround.jrebel.client.preferences;

import java.util.prefs.Preferences;

public class PreferencesWrapper {

  private static final PreferencesWrapper INSTANCE = new PreferencesWrapper();

  /**
   * The user node named after this class's package; the tests read and clear the same node
   * directly.
   */
  private final Preferences preferences = Preferences.userNodeForPackage(PreferencesWrapper.class);

  public static PreferencesWrapper getInstance() {
    return INSTANCE;
  }

  public StringPref getStringPref(String name, String defaultValue) {
    return new StringPref(name, defaultValue);
  }

  /**
   * Inner class, so each pref reads its wrapper's node. getValue goes to the node on every call,
   * and setValue, through Preferences.put, throws NullPointerException for a null value.
   */
  public class StringPref {
    private final String name;
    private final String defaultValue;

    StringPref(String name, String defaultValue) {
      this.name = name;
      this.defaultValue = defaultValue;
    }

    public String getValue() {
      return preferences.get(name, defaultValue);
    }

    public void setValue(String value) {
      preferences.put(name, value);
    }
  }
}
