/* Stand-in for the vendor licence framework's LicenseSource: the online licence service or an on-premise licence server. */
package com.welvitro.ready.license.ui.wizard.install;

public enum LicenseSource {
    ONLINE,
    SERVER
}
