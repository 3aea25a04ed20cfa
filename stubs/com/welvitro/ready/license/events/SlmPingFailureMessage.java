/* Stand-in for the vendor licence framework's SlmPingFailureMessage: a ping to the licence service failed. */
package com.welvitro.ready.license.events;

public class SlmPingFailureMessage {

    private final String message;

    public SlmPingFailureMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
