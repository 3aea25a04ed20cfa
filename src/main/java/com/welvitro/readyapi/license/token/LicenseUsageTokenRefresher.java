package com.welvitro.readyapi.license.token;

import com.welvitro.ready.license.ModuleLicenseInfo;

import java.util.Objects;

import javax.inject.Singleton;

/**
 * Keeps the usage token of a fixed licence: the token is made for one unexpired licence and stays
 * active while that same licence is installed and unexpired.
 */
@Singleton
public class LicenseUsageTokenRefresher {

    private String tokenLicenseId;

    public synchronized void createLicenseToken(ModuleLicenseInfo licenseInfo) {
        tokenLicenseId = licenseInfo.isExpired() ? null : licenseInfo.getLicenseId();
    }

    public synchronized boolean isTokenActive() {
        return tokenLicenseId != null;
    }

    /**
     * Returns false, and drops the token, when there is no licence, it has expired, or it is not
     * the licence the token was made for.
     */
    public synchronized boolean updateLicenseToken(ModuleLicenseInfo licenseInfo) {
        if (licenseInfo == null || licenseInfo.isExpired() || !Objects.equals(tokenLicenseId, licenseInfo.getLicenseId())) {
            tokenLicenseId = null;
            return false;
        }
        return true;
    }
}
