/* Stand-in for the vendor licence framework's InstallationResult: the modules a licence file brought new licences for. */
package com.welvitro.ready.license.util;

import com.welvitro.ready.license.protection.LicensedModule;

import java.util.List;

public class InstallationResult {

    private final List<LicensedModule> modulesWithNewLicenses;

    public InstallationResult(List<LicensedModule> modulesWithNewLicenses) {
        this.modulesWithNewLicenses = modulesWithNewLicenses;
    }

    public List<LicensedModule> getModulesWithNewLicenses() {
        return modulesWithNewLicenses;
    }
}
