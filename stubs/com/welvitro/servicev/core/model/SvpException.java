/* Stand-in for the vendor virtualization engine's SvpException: a virtual service cannot be run or stopped. */
package com.welvitro.servicev.core.model;

public class SvpException extends Exception {

    public SvpException(String message) {
        super(message);
    }

    public SvpException(String message, Throwable cause) {
        super(message, cause);
    }
}
