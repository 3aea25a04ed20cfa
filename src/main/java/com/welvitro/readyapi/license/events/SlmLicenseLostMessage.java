package com.welvitro.readyapi.license.events;

/**
 * Posted when the SLM licence was lost.
 */
public class SlmLicenseLostMessage {

    private final String message;

    public SlmLicenseLostMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
