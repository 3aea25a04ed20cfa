/* Stand-in for the vendor licence framework's LicenseUpdatedMessage: a licence came back or changed. */
package com.welvitro.ready.license.events;

public class LicenseUpdatedMessage {

    private final String message;

    public LicenseUpdatedMessage(String message) {
        this.message = message;
    }
}
