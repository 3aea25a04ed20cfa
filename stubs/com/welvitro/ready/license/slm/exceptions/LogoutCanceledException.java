/* Stand-in for the vendor licence client's LogoutCanceledException: a logout was called off. */
package com.welvitro.ready.license.slm.exceptions;

public class LogoutCanceledException extends RuntimeException {

    public LogoutCanceledException(String message) {
        super(message);
    }
}
