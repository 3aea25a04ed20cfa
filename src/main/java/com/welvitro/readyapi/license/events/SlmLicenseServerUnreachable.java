package com.welvitro.readyapi.license.events;

/**
 * Posted when the SLM licence server has not answered for too long; the text is the last ping message.
 */
public class SlmLicenseServerUnreachable {

    private final String message;

    public SlmLicenseServerUnreachable(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
