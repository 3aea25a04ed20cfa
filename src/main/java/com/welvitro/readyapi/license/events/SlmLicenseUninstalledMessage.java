/*
 * Immutable result of one removal attempt: the success flag is fixed by which factory built it,
 * and the message and source are set once at creation.
 */
package com.welvitro.readyapi.license.events;

/**
 * Outcome of an SLM licence removal, with the message and where it was started from.
 */
public class SlmLicenseUninstalledMessage {

    private final boolean successful;
    private final String message;
    private final String source;

    /**
     * Private, so success and fail are the only ways to create one, and the flag always matches
     * the factory that was called.
     */
    private SlmLicenseUninstalledMessage(boolean successful, String message, String source) {
        this.successful = successful;
        this.message = message;
        this.source = source;
    }

    public static SlmLicenseUninstalledMessage success(String message, String source) {
        return new SlmLicenseUninstalledMessage(true, message, source);
    }

    public static SlmLicenseUninstalledMessage fail(String message, String source) {
        return new SlmLicenseUninstalledMessage(false, message, source);
    }

    /**
     * True only for instances made by success.
     */
    public boolean wasSuccessful() {
        return successful;
    }

    public String getMessage() {
        return message;
    }
}
