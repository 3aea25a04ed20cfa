/* Stand-in for the vendor framework's Settings: a string setting store. */
package com.eviware.soapui.model.settings;

public interface Settings {

    /** A null value removes the setting. */
    void setString(String key, String value);
}
