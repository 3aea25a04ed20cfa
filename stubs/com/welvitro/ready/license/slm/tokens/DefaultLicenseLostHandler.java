/* Stand-in for the vendor licence client's licence-lost handler: what to do when a licence is lost. */
package com.welvitro.ready.license.slm.tokens;

public abstract class DefaultLicenseLostHandler {

    public abstract void exit();

    public abstract void promptForLicense(String message);
}
