/* Stand-in for the vendor licence client's per-module licence manager. */
package com.welvitro.ready.license.slm;

import com.welvitro.ready.license.LicensedModule;

public interface LicenseManagerService {

    LicensedModule getLicensedModule();

    ModuleLicenseInfo getLicenseInfo();
}
