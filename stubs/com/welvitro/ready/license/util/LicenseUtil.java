/* Stand-in for the vendor licence framework's LicenseUtil: whole days left until a licence expires. */
package com.welvitro.ready.license.util;

import com.welvitro.ready.license.ModuleLicenseInfo;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

public final class LicenseUtil {

    private LicenseUtil() {
    }

    public static long getDaysUntilExpiration(ModuleLicenseInfo licenseInfo) {
        return Math.max(0, ChronoUnit.DAYS.between(Instant.now(), licenseInfo.getExpirationDate().toInstant()));
    }
}
