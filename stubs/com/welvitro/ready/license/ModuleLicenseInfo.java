/* Stand-in for the vendor licence framework's ModuleLicenseInfo: what an installed file or floating licence says about itself. */
package com.welvitro.ready.license;

import java.util.Date;

public interface ModuleLicenseInfo {

    /** No licence is ever held here, so no type is ever named. */
    enum LicenseType {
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
