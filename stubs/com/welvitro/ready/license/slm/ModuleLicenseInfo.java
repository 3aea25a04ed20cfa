/* Stand-in for the vendor licence client's ModuleLicenseInfo: the licence a module holds. */
package com.welvitro.ready.license.slm;

import com.welvitro.ready.license.slm.tokens.license.License;

public class ModuleLicenseInfo {

    private final License license;

    public ModuleLicenseInfo(License license) {
        this.license = license;
    }
}
