package com.welvitro.readyapi.license.events;

/**
 * Posted when the SLM licence came back.
 */
public class SlmLicenseRecoveredMessage {

    private final String message;

    public SlmLicenseRecoveredMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
