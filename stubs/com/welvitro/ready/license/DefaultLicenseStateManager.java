/* Stand-in for the vendor licence framework's DefaultLicenseStateManager: reads per-module licences and their status from the LicenseState; registers itself on the event bus for its handlers. */
package com.welvitro.ready.license;

import com.welvitro.ready.core.EventBus;
import com.welvitro.ready.license.slm.tokens.license.License;
import com.welvitro.ready.license.slm.tokens.license.LicenseStatusInformation;
import com.welvitro.ready.license.state.LicenseState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultLicenseStateManager implements LicenseStateManager {

    private final LicenseState licenseState;

    public DefaultLicenseStateManager(LicenseState licenseState, NullFlow nullFlow) {
        this.licenseState = licenseState;
        EventBus.getEventBus().register(this);
    }

    public ModuleState getForModule(LicensedModule module) {
        return new ModuleState(module);
    }

    public List<LicensedModule> getLicensedModules() {
        return new ArrayList<>(licenseState.getLicensedModules());
    }

    public Map<LicensedModule, LicenseStatusInformation> getLicenseStatuses() {
        Map<LicensedModule, LicenseStatusInformation> statuses = new HashMap<>();
        for (LicensedModule module : licenseState.getLicensedModules()) {
            License license = licenseState.getLicense(module, false);
            statuses.put(module, new LicenseStatusInformation(license != null && license.getState() == License.LicenseState.VALID
                    ? LicenseStatusInformation.LicenseStatus.AVAILABLE : LicenseStatusInformation.LicenseStatus.NOT_AVAILABLE));
        }
        return statuses;
    }

    public class ModuleState {
        private final LicensedModule module;

        ModuleState(LicensedModule module) {
            this.module = module;
        }

        public License getLicenseNoAcquire() {
            return licenseState.getLicense(module, false);
        }
    }
}
