/* Stand-in for the vendor framework's ReadyApiException: checked failure of a core service. */
package com.welvitro.ready.core.exception;

public class ReadyApiException extends Exception {

    public ReadyApiException(String message) {
        super(message);
    }
}
