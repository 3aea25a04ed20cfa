/* Stand-in for the vendor virtualization engine's SvpPortException: the virt's port is unset or taken. */
package com.welvitro.servicev.core.model;

public class SvpPortException extends SvpException {

    public SvpPortException(String message) {
        super(message);
    }

    public SvpPortException(String message, Throwable cause) {
        super(message, cause);
    }
}
