/* Stand-in for the vendor licence framework's LicenseLostMessage: a held licence was lost. */
package com.welvitro.ready.license.events;

public class LicenseLostMessage {

    public enum Reason {
        NO_REASON
    }

    private final String message;
    private final Reason reason;

    public LicenseLostMessage(String message, Reason reason) {
        this.message = message;
        this.reason = reason;
    }
}
