/*
 * A checked exception that carries only a message; callers must catch or declare it.
 */
package com.welvitro.virtserver.security.exceptions;

public class DatabaseRolesIntegrityException extends Exception {

    public DatabaseRolesIntegrityException(String message) {
        super(message);
    }

}
