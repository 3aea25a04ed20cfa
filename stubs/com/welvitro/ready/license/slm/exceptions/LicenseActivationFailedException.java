/* Stand-in for the vendor licence client's LicenseActivationFailedException: a licence could not be obtained. */
package com.welvitro.ready.license.slm.exceptions;

public class LicenseActivationFailedException extends TokenException {

    public LicenseActivationFailedException(String message) {
        super(message);
    }
}
