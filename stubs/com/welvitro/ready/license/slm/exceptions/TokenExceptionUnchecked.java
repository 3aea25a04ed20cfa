/* Stand-in for the vendor licence client's unchecked TokenException. */
package com.welvitro.ready.license.slm.exceptions;

public class TokenExceptionUnchecked extends RuntimeException {

    public TokenExceptionUnchecked(String message) {
        super(message);
    }
}
