package com.welvitro.readyapi.license.events;

/**
 * Posted with a warning about an expiring or unusable licence.
 */
public class LicenseExpirationMessage {

    private final String message;

    public LicenseExpirationMessage(String message) {
        this.message = message;
    }
}
