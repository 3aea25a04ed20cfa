/*
 * Checked exception with an optional message, outside the access-token hierarchy.
 */
package com.welvitro.virtserver.security.exceptions;

public class PasswordComplexityException extends Exception {
    public PasswordComplexityException() {
    }

    public PasswordComplexityException(String message) {
        super(message);
    }
}
