/* Stand-in for the vendor virtualization engine's VirtDispatchException: a virtual service could not be made from the given content. */
package com.welvitro.servicev.core.model;

public class VirtDispatchException extends Exception {

    public VirtDispatchException(String message) {
        super(message);
    }
}
