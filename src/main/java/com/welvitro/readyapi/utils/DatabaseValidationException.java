/*
 * Checked exception carrying the message for a JDBC URL that DatabaseUtils rejects.
 */
package com.welvitro.readyapi.utils;

public class DatabaseValidationException extends Exception {
    public DatabaseValidationException(String message) {
        super(message);
    }
}
