/*
 * Immutable result of one installation attempt: the success flag is fixed by which factory built
 * it, and the message and source are set once at creation.
 */
package com.welvitro.readyapi.license.events;

/**
 * Outcome of an SLM licence installation, with the message and where it was started from.
 */
public class SlmLicenseInstalledMessage {

    private final boolean successful;
    private final String message;
    private final String source;

    /**
     * Private, so success and fail are the only ways to create one, and the flag always matches
     * the factory that was called.
     */
    private SlmLicenseInstalledMessage(boolean successful, String message, String source) {
        this.successful = successful;
        this.message = message;
        this.source = source;
    }

    public static SlmLicenseInstalledMessage success(String message, String source) {
        return new SlmLicenseInstalledMessage(true, message, source);
    }

    public static SlmLicenseInstalledMessage fail(String message, String source) {
        return new SlmLicenseInstalledMessage(false, message, source);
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
