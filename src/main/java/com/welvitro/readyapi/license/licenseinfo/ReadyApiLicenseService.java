/*
 * Adapts the injected LicenseState to LicenseManagerService for the single module named in the
 * configuration. Each getLicenseInfo call asks LicenseState afresh and wraps the answer, so
 * nothing is cached between calls.
 */
package com.welvitro.readyapi.license.licenseinfo;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.welvitro.ready.license.protection.LicensedModule;
import com.welvitro.ready.license.slm.LicenseManagerService;
import com.welvitro.ready.license.slm.ModuleLicenseInfo;
import com.welvitro.ready.license.slm.tokens.license.License;
import com.welvitro.ready.license.state.LicenseState;

/**
 * Reports the SLM licence the configured module holds, or null while it holds none.
 */
@Singleton
public class ReadyApiLicenseService implements LicenseManagerService {

    private final LicenseModuleConfiguration configuration;
    private final LicenseState licenseState;

    @Inject
    public ReadyApiLicenseService(LicenseModuleConfiguration configuration, LicenseState licenseState) {
        this.configuration = configuration;
        this.licenseState = licenseState;
    }

    @Override
    public LicensedModule getLicensedModule() {
        return configuration.getLicensedModule();
    }

    @Override
    public ModuleLicenseInfo getLicenseInfo() {
        // Looked up on every call, so a licence installed or removed since the last call is
        // reflected at once; a null licence gives null, not an empty ModuleLicenseInfo.
        License license = licenseState.getLicense(getLicensedModule(), false);
        return license == null ? null : new ModuleLicenseInfo(license);
    }
}
