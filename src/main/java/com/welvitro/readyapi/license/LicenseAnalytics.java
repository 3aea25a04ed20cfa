/*
 * Passes the module configuration and its project token to the shared license-analytics base
 * class; LicenseGuiceModule creates it eagerly.
 */
package com.welvitro.readyapi.license;

import com.google.inject.Inject;
import com.welvitro.ready.license.analytics.AbstractLicenseAnalytics;
import com.welvitro.readyapi.license.licenseinfo.LicenseModuleConfiguration;

public class LicenseAnalytics extends AbstractLicenseAnalytics {

    @Inject
    public LicenseAnalytics(LicenseModuleConfiguration configuration) {
        super(configuration, configuration.getProjectToken());
    }

}
