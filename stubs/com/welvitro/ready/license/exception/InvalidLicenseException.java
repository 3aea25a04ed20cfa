/* Stand-in for the vendor licence framework's InvalidLicenseException: a licence could not be read or used. */
package com.welvitro.ready.license.exception;

public class InvalidLicenseException extends LicenseException {

    public InvalidLicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
