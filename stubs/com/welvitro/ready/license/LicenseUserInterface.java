/* Stand-in for the vendor licence framework's LicenseUserInterface: where a licence login was started from. */
package com.welvitro.ready.license;

public enum LicenseUserInterface {
    COMMAND_LINE
}
