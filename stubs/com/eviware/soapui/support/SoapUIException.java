/* Stand-in for the vendor framework's SoapUIException: a project could not be used. */
package com.eviware.soapui.support;

public class SoapUIException extends Exception {

    public SoapUIException(String message) {
        super(message);
    }
}
