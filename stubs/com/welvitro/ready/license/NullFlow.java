/* Stand-in for the vendor licence framework's NullFlow: the flow of a session with no licence; the licence servers cannot be reached, so its login always refuses. */
package com.welvitro.ready.license;

import com.welvitro.ready.license.slm.exceptions.LicenseActivationFailedException;

public class NullFlow implements LicenseFlow {

    @Override
    public void login(LicenseFlowParameters parameters) throws LicenseActivationFailedException {
        throw new LicenseActivationFailedException("No license service is available to grant a license");
    }

    @Override
    public void logout() {
        // nothing is logged in
    }

    @Override
    public void release(LicensedModule module) {
        // nothing is held
    }
}
