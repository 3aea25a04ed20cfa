/* Stand-in for the vendor framework's UserPreferences: user preferences kept in java.util.prefs under ROOT_NODE_NAME. */
package com.eviware.soapui.support.preferences;

import java.util.prefs.Preferences;

public class UserPreferences {

    public static String ROOT_NODE_NAME = "virtserver";

    public String get(String key, String defaultValue) {
        return node().get(key, defaultValue);
    }

    public void put(String key, String value) {
        node().put(key, value);
    }

    private static Preferences node() {
        return Preferences.userRoot().node(ROOT_NODE_NAME);
    }
}
