/* Stand-in for the vendor framework's LicenseUserPreferences: the user preferences the licence client keeps. */
package com.eviware.soapui.support.preferences;

public class LicenseUserPreferences extends UserPreferences {
}
