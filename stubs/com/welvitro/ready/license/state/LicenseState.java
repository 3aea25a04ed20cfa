/* Stand-in for the vendor licence framework's LicenseState: the licences held per module; the licence servers cannot be reached, so none is ever held. */
package com.welvitro.ready.license.state;

import com.welvitro.ready.license.LicensedModule;
import com.welvitro.ready.license.slm.LicenseManagerService;
import com.welvitro.ready.license.slm.tokens.license.License;

import java.util.Collection;
import java.util.List;

public class LicenseState {

    private final Collection<LicensedModule> licensedModules;

    public LicenseState(Collection<LicensedModule> licensedModules) {
        this.licensedModules = List.copyOf(licensedModules);
    }

    public boolean atLeastOneLicenseAvailable() {
        return licensedModules.stream().anyMatch(module -> getLicense(module, false) != null);
    }

    public License getLicense(LicensedModule module, boolean cacheLicense) {
        return null;
    }

    public Collection<LicenseManagerService> getLicenseManagers() {
        return List.of();
    }

    public Collection<LicensedModule> getLicensedModules() {
        return licensedModules;
    }

    public void shutdown() {
        // no licence is held, so none has to be given back
    }
}
