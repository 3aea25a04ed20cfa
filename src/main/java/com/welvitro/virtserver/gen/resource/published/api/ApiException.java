/*
 * Checked exception that pairs a message with an integer HTTP-style status code.
 */
package com.welvitro.virtserver.gen.resource.published.api;

@SuppressWarnings("serial")
public class ApiException extends java.lang.Exception {
    private int statusCode;

    public ApiException(int statusCode, String msg) {
        super(msg);
        this.statusCode = statusCode;
    }
}
