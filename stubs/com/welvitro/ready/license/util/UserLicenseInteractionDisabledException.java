/* Stand-in for the vendor licence framework's UserLicenseInteractionDisabledException: a licence prompt was needed where no user can answer. */
package com.welvitro.ready.license.util;

public class UserLicenseInteractionDisabledException extends RuntimeException {

    public UserLicenseInteractionDisabledException(String message) {
        super(message);
    }
}
