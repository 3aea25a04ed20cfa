/*
 * Checked exception with an optional message.
 */
package com.welvitro.virtserver.security;

public class PasswordMismatchException extends Exception {


    public PasswordMismatchException() {
    }

    public PasswordMismatchException(String message) {
        super(message);
    }

}
