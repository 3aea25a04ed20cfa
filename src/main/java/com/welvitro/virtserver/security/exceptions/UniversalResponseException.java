package com.welvitro.virtserver.security.exceptions;

/**
 * Carries the HTTP status code the response should have; the message, if any, becomes its body.
 */
public class UniversalResponseException extends Exception {

    private final int code;

    public UniversalResponseException(int code) {
        this.code = code;
    }

    public UniversalResponseException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

}
