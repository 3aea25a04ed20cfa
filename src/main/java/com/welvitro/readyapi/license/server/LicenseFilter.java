/*
 * Rejects a request with 403 Forbidden when no license is held. It lets the request through during
 * a running grace period only if the filter was built with allowGracePeriod set. License state,
 * module configuration and grace period are shared objects that are read fresh on every request.
 */
package com.welvitro.readyapi.license.server;

import com.welvitro.readyapi.license.LicenseGracePeriod;
import com.welvitro.readyapi.license.licenseinfo.LicenseModuleConfiguration;
import com.welvitro.readyapi.license.slm.SlmLicenseState;

import javax.ws.rs.ForbiddenException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;

public class LicenseFilter implements ContainerRequestFilter {
    private final SlmLicenseState licenseState;
    private final LicenseModuleConfiguration moduleConfiguration;
    private final LicenseGracePeriod gracePeriod;
    /**
     * Fixed for each filter instance from the LicenseCheck annotation that caused its
     * registration.
     */
    private final boolean allowGracePeriod;

    public LicenseFilter(SlmLicenseState licenseState, LicenseModuleConfiguration moduleConfiguration,
                         LicenseGracePeriod gracePeriod, boolean allowGracePeriod) {
        this.licenseState = licenseState;
        this.moduleConfiguration = moduleConfiguration;
        this.gracePeriod = gracePeriod;
        this.allowGracePeriod = allowGracePeriod;
    }

    @Override
    public void filter(ContainerRequestContext requestContext) {
        // The grace period is only consulted when no license exists; for example, no license with
        // a running grace period and allowGracePeriod false still gives an error.
        boolean licenseError = !licenseState.hasLicense() &&
                !(allowGracePeriod && gracePeriod.isRunningGracePeriod());

        if (licenseError) {
            throw new ForbiddenException(
                    moduleConfiguration.getLicensedModule().getModernName() + " license is not installed or has expired."
            );
        }
    }
}
