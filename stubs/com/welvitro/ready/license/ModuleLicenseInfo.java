/* Stand-in for the vendor licence framework's ModuleLicenseInfo: what an installed file or floating licence says about itself. */
package com.welvitro.ready.license;

import java.util.Date;

public interface ModuleLicenseInfo {

    enum LicenseType {
        FIXED,
        FLOATING,
        TRIAL
    }

    boolean isTrial();

    boolean isFixed();

    boolean isExpired();

    boolean isProfessional();

    String getLicenseId();

    LicenseType getType();

    Date getLicenseStartDate();

    Date getExpirationDate();

    String getName();

    String getModuleName();

    String getEmail();

    String getOrganization();

    String getSalesForceId();
}
