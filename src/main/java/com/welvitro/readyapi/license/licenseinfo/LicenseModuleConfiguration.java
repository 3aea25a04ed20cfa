/*
 * Holds product settings passed once to the constructor and read through getters; every field but
 * licenseState is final. It serves as ProductInfo through getName and getVersion, and licenseState
 * is the one value assigned after construction.
 */
package com.welvitro.readyapi.license.licenseinfo;

import com.welvitro.analytics.api.ProductInfo;
import com.welvitro.ready.license.protection.LicensedModule;
import com.welvitro.ready.license.state.LicenseState;

/**
 * Settings of the licensed product: its module, name and version, the analytics project token,
 * which licence checks run, and how long a grace period lasts.
 */
public class LicenseModuleConfiguration implements ProductInfo {

    private final LicensedModule licensedModule;
    private final String name;
    private final String version;
    private final String projectToken;
    private final String licenseServerUrl;
    /**
     * Read through shouldCheckForRemoteLicense, while the fixed check flag below is read through
     * isRunFixedLicenseCheck; the two are independent and both may be true.
     */
    private final boolean checkForRemoteLicense;
    private final boolean runFixedLicenseCheck;
    /**
     * A count of seconds, not milliseconds: 3600 is one hour and 86400 is one day.
     */
    private final long gracePeriodInSeconds;
    /**
     * The only mutable field: the constructor does not take it, so it stays null until
     * setLicenseState is called.
     */
    private LicenseState licenseState;

    public LicenseModuleConfiguration(LicensedModule licensedModule, String name, String version, String projectToken,
                                      String licenseServerUrl, boolean checkForRemoteLicense, boolean runFixedLicenseCheck,
                                      long gracePeriodInSeconds) {
        this.licensedModule = licensedModule;
        this.name = name;
        this.version = version;
        this.projectToken = projectToken;
        this.licenseServerUrl = licenseServerUrl;
        this.checkForRemoteLicense = checkForRemoteLicense;
        this.runFixedLicenseCheck = runFixedLicenseCheck;
        this.gracePeriodInSeconds = gracePeriodInSeconds;
    }

    public LicensedModule getLicensedModule() {
        return licensedModule;
    }

    /**
     * Together with getVersion, fulfils ProductInfo, so code holding this object as a ProductInfo
     * sees the same name and version the constructor received.
     */
    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return version;
    }

    public String getProjectToken() {
        return projectToken;
    }

    public boolean shouldCheckForRemoteLicense() {
        return checkForRemoteLicense;
    }

    public boolean isRunFixedLicenseCheck() {
        return runFixedLicenseCheck;
    }

    public long getGracePeriodInSeconds() {
        return gracePeriodInSeconds;
    }

    public void setLicenseState(LicenseState licenseState) {
        this.licenseState = licenseState;
    }
}
