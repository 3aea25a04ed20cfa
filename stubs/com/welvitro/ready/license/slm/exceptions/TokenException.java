/* Stand-in for the vendor licence client's TokenException: a licence token could not be read or used. */
package com.welvitro.ready.license.slm.exceptions;

import com.welvitro.ready.license.exception.LicenseException;

public class TokenException extends LicenseException {

    public TokenException(String message) {
        super(message);
    }

    public TokenException(String message, Throwable cause) {
        super(message, cause);
    }
}
