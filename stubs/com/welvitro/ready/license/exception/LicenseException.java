/* Stand-in for the vendor licence framework's LicenseException: a licence operation failed. */
package com.welvitro.ready.license.exception;

public class LicenseException extends Exception {

    public LicenseException(String message) {
        super(message);
    }

    public LicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
