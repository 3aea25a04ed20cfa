/* Stand-in for the vendor licence framework's LicenseActivationResult: the outcome of an online activation. */
package com.welvitro.ready.license.protection;

public class LicenseActivationResult {

    private final boolean activationSuccessful;
    private final boolean cancelled;
    private final int licenseFacadeResult;
    private final String message;

    public LicenseActivationResult(boolean activationSuccessful, boolean cancelled, int licenseFacadeResult, String message) {
        this.activationSuccessful = activationSuccessful;
        this.cancelled = cancelled;
        this.licenseFacadeResult = licenseFacadeResult;
        this.message = message;
    }

    public boolean isActivationSuccessful() {
        return activationSuccessful;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public int getLicenseFacadeResult() {
        return licenseFacadeResult;
    }

    public String getMessage() {
        return message;
    }
}
