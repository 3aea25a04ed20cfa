package com.welvitro.virtserver.gen.resource.api.v1;

/**
 * Declared by the endpoint methods of this API version. Carries the status code with the message.
 */
@SuppressWarnings("serial")
public class NotFoundException extends java.lang.Exception {
    private int statusCode;
    public NotFoundException (int statusCode, String msg) {
        super(msg);
        this.statusCode = statusCode;
    }
}
