/*
 * ApiException subtype that keeps its own copy of the status code it passes upward.
 */
package com.welvitro.virtserver.gen.resource.published.api;

public class NotFoundException extends ApiException {
    private int statusCode;
    public NotFoundException (int statusCode, String msg) {
        super(statusCode, msg);
        this.statusCode = statusCode;
    }
}
